/*
 * Shows the current family's volumes in a swipeable list with a filter header (hidden, not hidden,
 * all), keeps a selected volume id, and reports user choices to the hosting activity through
 * VolumesListFragmentListener. dataAll holds every volume of the family and data holds the
 * filtered subset that the adapter shows after one header row; reloadVolumesDataSource rebuilds
 * data from dataFilter and has to run whenever either of them changes. Product-metadata
 * notifications, reachability changes and the list settling after a scroll drive a loop that
 * downloads missing metadata, first for visible rows and then for the next volume after the one
 * that just finished. onCreateView has to run before the reload, selection and metadata methods,
 * because they use the adapter and recycler view it creates. The scroll position is saved to
 * preferences in onPause and restored in onResume.
 */
package com.valvodex.generic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class GenVolumesListFragment extends Fragment {

    /**
     * Argument key read in onResume; when true, rows show the selected volume as selected and
     * selection changes are pushed to the listener as Open actions.
     */
    public static final String NEED_CHECK_STATE = "needCheckState";

    /**
     * Swaps the background of a row's content view as a swipe begins and ends, so the row is white
     * while it is being swiped or is open and shows the list-item drawable when closed. Header
     * positions are ignored.
     */
    private class VolumeSwipeListener implements SwipeMenuRecyclerView.OnSwipeListener {
        @Override
        public void onSwipeStart(int adapterPosition) {
            // The header occupies the first adapter position, so adapter positions map to data
            // indexes by subtracting getHeadersCount(); for example, adapter position 3 is
            // data.get(2).
            if (adapterPosition < volumesAdapter.getHeadersCount()) {
                return;
            }

            GenVolumesManager.Volume volume = data.get(adapterPosition - volumesAdapter.getHeadersCount());
            String volumeId = volume.getVolumeId();
            VolumeViewHolder holder = (VolumeViewHolder)recyclerView.findViewHolderForAdapterPosition(adapterPosition);
            SwipeMenuLayout swipeView = (SwipeMenuLayout)holder.itemView;
            // At swipe start an open row is about to close, so it gets the normal drawable back; a
            // closed row is about to open and turns white under the menu.
            if (swipeView.isOpen()) {
                swipeView.getContentView().setBackgroundResource(R.drawable.volume_listitem_background);
            } else {
                swipeView.getContentView().setBackgroundColor(Color.WHITE);

            }
        }

        @Override
        public void onSwipeEnd(int adapterPosition) {
            if (adapterPosition < volumesAdapter.getHeadersCount()) {
                return;
            }

            GenVolumesManager.Volume volume = data.get(adapterPosition - volumesAdapter.getHeadersCount());
            String volumeId = volume.getVolumeId();
            VolumeViewHolder holder = (VolumeViewHolder)recyclerView.findViewHolderForAdapterPosition(adapterPosition);
            SwipeMenuLayout swipeView = (SwipeMenuLayout)holder.itemView;
            // At swipe end the final state decides the background: an open row stays white and a
            // closed row goes back to the list-item drawable.
            if (swipeView.isOpen()) {
                swipeView.getContentView().setBackgroundColor(Color.WHITE);
            } else {
                swipeView.getContentView().setBackgroundResource(R.drawable.volume_listitem_background);
            }
        }
    }

    /**
     * Tracks whether the list is moving, so that metadata downloads wait during a scroll and start
     * for the newly visible rows once scrolling stops.
     */
    private class VolumeScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Dragging and settling both count as scrolling. The two notification observers and
            // reloadVolumesTable read this flag before they start downloads.
            isScrolling = newState != RecyclerView.SCROLL_STATE_IDLE;
            if (!isScrolling) {
                updateVisibleVolumeCellsMetadata();
            }
        }
    }

    /**
     * Draws the divider drawable under every attached child and reserves its intrinsic height
     * below each item, so the divider does not overlap the next row.
     */
    private class VolumeDividerDecoration extends RecyclerView.ItemDecoration {

        private final int[] ATTRS = new int[]{android.R.attr.listDivider};

        private Drawable divider;

        /**
         * Default divider will be used
         */
        public VolumeDividerDecoration(Context context) {
            // Reads the theme's listDivider from index 0 and recycles the TypedArray right away,
            // as TypedArray requires.
            final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
            divider = styledAttributes.getDrawable(0);
            styledAttributes.recycle();
        }

        /**
         * Custom divider will be used
         */
        public VolumeDividerDecoration(Context context, int resId) {
            // Loads the drawable without a theme.
            divider = ResourcesCompat.getDrawable(context.getResources(), resId, null);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Only the bottom inset is set, matching onDraw, which paints the same height starting
            // at the child's bottom margin.
            outRect.bottom = divider.getIntrinsicHeight();
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // Dividers span the recycler view's width minus its left and right padding.
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // For a child with bottom 200, bottom margin 4 and a divider 2 pixels high, the
                // divider covers y 204 to 206.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    /**
     * Serves one header row followed by the rows of data. It is also the click, filter-change and
     * context-menu listener for the views it creates.
     */
    private class VolumeArrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, View.OnCreateContextMenuListener
    {
        public static final int HEADER_VIEW_TYPE = 1;
        public static final int ITEM_VIEW_TYPE = 2;

        private LayoutInflater inflater;
        private RecyclerView recyclerView;

        /**
         * True only inside onBindViewHolder. onCheckedChanged uses it to tell a check() call made
         * by HeaderViewHolder.bind from a user tap, so binding does not reload the list.
         */
        private boolean isBinding;

        /**
         * Adapter position of the row whose context menu was last created; onContextItemSelected
         * subtracts the header count from it to find the volume.
         */
        private int contextItemPosition;

        public VolumeArrayAdapter(Context context) {
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Stable ids come from getItemId: 0 for the header and the hash of the volume id for a
            // row.
            setHasStableIds(true);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The parent is kept so that onClick and onCreateContextMenu can turn a clicked view
            // into an adapter position.
            recyclerView = (RecyclerView)parent;

            RecyclerView.ViewHolder viewHolder = null;
            View itemView = null;
            // The header gets its filter radio group wired to this adapter. Volume rows get click
            // and context-menu listeners, and long click is switched off after that, so a long
            // press does not open the menu; the row's more button calls openContextMenu instead.
            if (viewType == HEADER_VIEW_TYPE) {
                itemView = inflater.inflate(R.layout.activity_volumes_list_header_item, recyclerView, false);

                HeaderViewHolder holder = new HeaderViewHolder(itemView);
                viewHolder = holder;

                holder.segmentedControlFilter.setOnCheckedChangeListener(this);
            } else {
                itemView = inflater.inflate(R.layout.activity_volumes_list_swipe_item, recyclerView, false);

                VolumeViewHolder holder = new VolumeViewHolder(itemView);
                viewHolder = holder;

                itemView.setOnClickListener(this);
                itemView.setOnCreateContextMenuListener(this);
                itemView.setLongClickable(false);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            isBinding = true;

            // For the header, the counts are derived. Under the hidden or not-hidden filter, data
            // already holds one group, so the other group is dataAll.size() minus data.size(); for
            // example, 10 volumes with 3 in data under the hidden filter gives 3 hidden and 7 not
            // hidden. Only the all filter counts hidden volumes one by one.
            if (position < getHeadersCount()) {
                int hiddenCount = 0;
                int unhiddenCount = 0;
                if (dataFilter == R.id.filterHiddenButton) {
                    hiddenCount = data.size();
                    unhiddenCount = dataAll.size() - hiddenCount;
                } else
                if (dataFilter == R.id.filterUnhiddenButton) {
                    unhiddenCount = data.size();
                    hiddenCount = dataAll.size() - unhiddenCount;
                } else {
                    for (GenVolumesManager.Volume volume: dataAll) {
                        if (volume.getIsHidden()) {
                            hiddenCount++;
                        }
                    }
                    unhiddenCount = dataAll.size() - hiddenCount;
                }

                HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
                headerViewHolder.bind(hiddenCount, unhiddenCount);

            } else {
                GenVolumesManager.Volume volume = data.get(position - getHeadersCount());

                VolumeViewHolder volumeViewHolder = (VolumeViewHolder)viewHolder;
                volumeViewHolder.bind(volume);
            }

            isBinding = false;
        }

        @Override
        public int getItemCount() {
            // The header adds one row, so an empty data still gives a count of 1 and the filter
            // header stays visible.
            return data.size() + getHeadersCount();
        }

        @Override
        public int getItemViewType(int position) {
            if (position < getHeadersCount()) {
                return HEADER_VIEW_TYPE;
            }
            return ITEM_VIEW_TYPE;
        }

        @Override
        public long getItemId(int position) {
            if (position < getHeadersCount()) {
                return 0;
            }

            GenVolumesManager.Volume volume = data.get(position - getHeadersCount());
            return volume.getVolumeId().hashCode();
        }

        /**
         * Fixed at one header row. Every position calculation in the fragment subtracts this
         * value.
         */
        public int getHeadersCount() {
            return 1;
        }

        public int getContextItemPosition() {
            return contextItemPosition;
        }

        @Override
        public void onClick(View v) {
            Log.e("Volume list fragment onItemClick");
            int adapterPosition = recyclerView.getChildAdapterPosition(v);
            if (adapterPosition < getHeadersCount()) {
                return;
            }

            GenVolumesManager.Volume volume = data.get(adapterPosition - getHeadersCount());
            // Opening a row makes it the manager's current volume and moves selectedVolumeId. Both
            // the previously selected row and the new one are rebound so their selected state
            // changes before the listener receives Open.
            GenVolumesManager.getSharedManager().setCurrentVolumeId(volume.getVolumeId());

            String oldSelectedVolumeId = selectedVolumeId;
            selectedVolumeId = volume.getVolumeId();

            reloadVolumeCell(oldSelectedVolumeId);
            reloadVolumeCell(selectedVolumeId);
            listener.onVolumeSelected(selectedVolumeId, GenVolumeSelectAction.Open);
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The filter id is stored even during binding, but the list is reloaded only on a real
            // user change.
            dataFilter = checkedId;
            if (!isBinding) {
                reloadVolumesDataSource();

                // After refiltering, the selection is kept if the selected volume is still in
                // data. Otherwise it falls back to the manager's current volume if that is in
                // data, or else to the first row; an empty list clears it. Example: the selected
                // volume is hidden, the filter switches to not hidden, and the current volume is
                // visible, so the current volume becomes selected.
                GenVolumesManager.Volume volumeC = GenVolumesManager.getSharedManager().getCurrentVolume();
                GenVolumesManager.Volume volumeNC =
                        GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(selectedVolumeId);
                int indexC = data.indexOf(volumeC);
                int indexNC = data.indexOf(volumeNC);

                if (data.size() == 0) {
                    selectedVolumeId = null;
                } else if (indexNC < 0) {
                    if (indexC < 0) {
                        selectedVolumeId = data.get(0).getVolumeId();
                    } else {
                        selectedVolumeId = volumeC.getVolumeId();
                    }
                }

                // The listener hears about the selection only in check-state mode. The whole list
                // is then rebound, because rows have appeared and disappeared.
                if (checkState) {
                    listener.onVolumeSelected(selectedVolumeId, GenVolumeSelectAction.Open);
                }

                notifyDataSetChanged();
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Stored for onContextItemSelected, which runs later, once a menu item has been
            // chosen.
            contextItemPosition = recyclerView.getChildAdapterPosition(v);

            GenVolumesManager.Volume volume = null;
            if (contextItemPosition < getHeadersCount()) {
                return;
            }

            volume = data.get(contextItemPosition - getHeadersCount());

            if (volume != null) {
                getActivity().getMenuInflater().inflate(R.menu.volume_list_item_menu, menu);

                // Restart is offered only for a volume that has been started and is not hidden.
                if (!volume.getIsStarted() || volume.getIsHidden()) {
                    menu.removeItem(R.id.menubutton_restart);
                }
            }
        }
    }

    /**
     * Holds one swipeable volume row. The item view is a SwipeMenuLayout whose open and close
     * interpolators are copied from the fragment's recycler view, so that view needs its
     * interpolators set before any row is created.
     */
    private class VolumeViewHolder extends RecyclerView.ViewHolder {
        private TextView titleLabel;
        private TextView countLabel;
        private TextView priceLabel;
        private ImageView thumbnailImage;
        private ImageView overlayImage;
        private ProgressBar spinnerBar;
        private ImageView downloadImage;
        private ImageButton infoButton;
        private ImageView ribbonImage;
        private ImageView hiddenImage;
        private View moreButton;
        private View hideButton;
        private View unhideButton;

        public VolumeViewHolder(View itemView) {
            super(itemView);

            SwipeMenuLayout swipeView = (SwipeMenuLayout)itemView;

            titleLabel = (TextView)itemView.findViewById(R.id.titleLabel);
            countLabel = (TextView)itemView.findViewById(R.id.countLabel);
            priceLabel = (TextView)itemView.findViewById(R.id.priceLabel);
            thumbnailImage = (ImageView)itemView.findViewById(R.id.thumbnailImage);
            overlayImage = (ImageView)itemView.findViewById(R.id.thumbnailOverlayImage);
            spinnerBar = (ProgressBar)itemView.findViewById(R.id.refreshSpinner);
            downloadImage = (ImageView)itemView.findViewById(R.id.downloadButton);
            infoButton = (ImageButton)itemView.findViewById(R.id.infoButton);
            ribbonImage = (ImageView)itemView.findViewById(R.id.ribbonImage);
            hiddenImage = (ImageView)itemView.findViewById(R.id.hiddenImage);

            swipeView.setSwipeEnable(true);
            swipeView.setSwipeDirection(1);
            swipeView.setOpenInterpolator(recyclerView.getOpenInterpolator());
            swipeView.setCloseInterpolator(recyclerView.getCloseInterpolator());

            moreButton = itemView.findViewById(R.id.moreButton);
            hideButton = itemView.findViewById(R.id.hideButton);
            unhideButton = itemView.findViewById(R.id.unhideButton);

            // The more button is tinted with the family color at 60% opacity.
            moreButton.setBackgroundColor(
                    GenGraphicUtils.opacityColorRes(R.color.family_color, 0.6f));
        }

        /**
         * Sets every part of the row from the volume on each call, because a recycled holder keeps
         * whatever the previous volume left behind. The click listeners are replaced each time so
         * that they capture the current volume.
         */
        public void bind(final GenVolumesManager.Volume volume) {
            titleLabel.setText(volume.getName());

            // For example, 12 of 12 puzzles solved shows green, while 0 of 0 stays gray because
            // the completed count has to be nonzero.
            countLabel.setText(String.format(getString(R.string.GenVolumeCellLabelXPuzzlesSolvedFmt), volume.getCompleted(), volume.getPuzzlesCount()));
            if (volume.getPuzzlesCount() == volume.getCompleted() &&
                volume.getCompleted() != 0) {
                countLabel.setTextColor(0xff00a000);
            } else {
                countLabel.setTextColor(0xff555555);
            }

            priceLabel.setText(volume.getPrice());
            if (volume.getSmallThumbnail() != null) {
                thumbnailImage.setImageBitmap(volume.getSmallThumbnail());
            } else {
                thumbnailImage.setImageResource(R.drawable.thumbnail_library);
            }

            // The row spinner shows whether the purchase manager is downloading this volume's
            // metadata; onVolumeMetadataUpdate rebinds the row when that state changes.
            if (isVolumeCellMetadataUpdating(volume.getVolumeId())) {
                spinnerBar.setVisibility(View.VISIBLE);
            } else {
                spinnerBar.setVisibility(View.INVISIBLE);
            }

            // The free overlay wins over the tablet-only overlay; when neither applies, the
            // overlay is cleared.
            if (volume.getIsFree()) {
                overlayImage.setImageResource(R.drawable.overlay_free);
            } else if (volume.getTabletOnly()) {
                overlayImage.setImageResource(R.drawable.overlay_tab);
            } else {
                overlayImage.setImageBitmap(null);
            }

            // Visibility follows the first matching state in this order: hidden, missing, not
            // purchased, purchased. A hidden row shows the hidden mark, plus the download icon if
            // missing and the price if neither purchased nor free. A missing row shows only the
            // download icon. An unpurchased row shows the price, and the ribbon when the volume is
            // new but the family is not. A purchased row shows the info button only when getInfo()
            // is nonempty.
            if (volume.getIsHidden()) {
                downloadImage.setVisibility(volume.getIsMissing() ? View.VISIBLE : View.INVISIBLE);
                priceLabel.setVisibility(!volume.getIsPurchased() && !volume.getIsFree() ?
                        View.VISIBLE : View.INVISIBLE);
                infoButton.setVisibility(View.INVISIBLE);
                ribbonImage.setVisibility(View.INVISIBLE);
                hiddenImage.setVisibility(View.VISIBLE);
            } else if (volume.getIsMissing()) {
                downloadImage.setVisibility(View.VISIBLE);
                priceLabel.setVisibility(View.INVISIBLE);
                infoButton.setVisibility(View.INVISIBLE);
                ribbonImage.setVisibility(View.INVISIBLE);
                hiddenImage.setVisibility(View.INVISIBLE);
            } else if (!volume.getIsPurchased()) {
                downloadImage.setVisibility(View.INVISIBLE);
                priceLabel.setVisibility(View.VISIBLE);
                infoButton.setVisibility(View.INVISIBLE);
                ribbonImage.setVisibility(volume.getIsNew() &&
                        !GenVolumesManager.getSharedManager().getFamily().isNew() ?
                        View.VISIBLE : View.INVISIBLE);
                hiddenImage.setVisibility(View.INVISIBLE);
            } else {
                downloadImage.setVisibility(View.INVISIBLE);
                priceLabel.setVisibility(View.INVISIBLE);
                infoButton.setVisibility(volume.getInfo().length() > 0 ?
                        View.VISIBLE : View.INVISIBLE);
                ribbonImage.setVisibility(View.INVISIBLE);
                hiddenImage.setVisibility(View.INVISIBLE);

                // An info tap sends Info to the listener, then selects the volume (which can
                // switch the filter) and rebinds the old and new selected rows.
                infoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onVolumeSelected(volume.getVolumeId(), GenVolumeSelectAction.Info);

                        String oldSelectedVolumeId = selectedVolumeId;
                        setSelectedVolume(volume.getVolumeId());
                        reloadVolumeCell(oldSelectedVolumeId);
                        reloadVolumeCell(volume.getVolumeId());
                    }
                });

                // Keeps the info button from taking focus away from the row.
                infoButton.setFocusable(false);
                infoButton.setFocusableInTouchMode(false);
            }

            // Outside check-state mode the row's selected flag is left untouched.
            if (checkState) {
                boolean selected = volume.getVolumeId().equals(selectedVolumeId);
                itemView.setSelected(selected);
            }

            // Only one of hide and unhide is shown, depending on the hidden flag; GONE lets the
            // shown button take the space of the other.
            hideButton.setVisibility(volume.getIsHidden() ? View.GONE : View.VISIBLE);
            unhideButton.setVisibility(volume.getIsHidden() ? View.VISIBLE : View.GONE);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().openContextMenu(itemView);
                }
            });
            hideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideVolumeAction(volume.getVolumeId());
                }
            });
            unhideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unhideVolumeAction(volume.getVolumeId());
                }
            });
        }
    }

    /**
     * Header row with the three filter buttons; onBindViewHolder passes in the counts shown on
     * their labels.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        public RadioGroup segmentedControlFilter;
        public Button filterHiddenButton;
        public Button filterUnhiddenButton;
        public Button filterAllButton;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            segmentedControlFilter = (RadioGroup)itemView.findViewById(R.id.segmentedControlFilter);

            filterHiddenButton = (Button)
                    segmentedControlFilter.findViewById(R.id.filterHiddenButton);
            filterUnhiddenButton = (Button)
                    segmentedControlFilter.findViewById(R.id.filterUnhiddenButton);
            filterAllButton = (Button)
                    segmentedControlFilter.findViewById(R.id.filterAllButton);
        }

        public void bind(int hiddenCount, int unhiddenCount) {
            // check() can call onCheckedChanged back; because isBinding is set, that call only
            // stores the id.
            segmentedControlFilter.check(dataFilter);
            filterHiddenButton.setText(getString(R.string.GenVolumeFilterLabelHidden, hiddenCount));
            filterUnhiddenButton.setText(getString(R.string.GenVolumeFilterLabelNotHidden, unhiddenCount));
            // The all count is the sum of the two groups, which equals dataAll.size().
            filterAllButton.setText(getString(R.string.GenVolumeFilterLabelAll, hiddenCount + unhiddenCount));
        }
    }

    /**
     * Every volume of the current family, fetched again from the manager on each
     * reloadVolumesTable.
     */
    private ArrayList<GenVolumesManager.Volume> dataAll;
    /**
     * Filtered view of dataAll that the adapter shows; under the all filter it is the same list
     * object as dataAll.
     */
    private ArrayList<GenVolumesManager.Volume> data;
    /**
     * Holds one of the three filter button ids; onCreateView starts it at hidden or not hidden,
     * whichever group holds the current volume.
     */
    private int dataFilter;
    /**
     * Id of the selected volume; null when nothing is selected, for example after
     * removeSelectedVolume or when the filtered list is empty.
     */
    private String selectedVolumeId;
    private boolean isScrolling;
    private VolumeArrayAdapter volumesAdapter;
    private SwipeMenuRecyclerView recyclerView;

    /**
     * Stays false until onResume reads NEED_CHECK_STATE from the arguments.
     */
    private boolean checkState = false;

    /**
     * Host activity, set in onAttach; every user action leaves the fragment through it.
     */
    private VolumesListFragmentListener listener;
    public interface VolumesListFragmentListener {
        void onVolumeSelected(String volumeId, GenVolumeSelectAction action);
        void onRefreshSelected();
        void onSortSelected();
        void onHelpSelected();
        void onSettingsSelected();
    }

    /**
     * On a reachability change, and only while the network is reachable, restarts metadata
     * downloads for visible rows unless the list is scrolling, and syncs the toolbar spinner with
     * the product download state.
     */
    private GenNotificationCenter.Observer onNetworkChanged = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            if (!GenNetworkManager.getSharedManager().isReachable())
                return;

            // Without a view there are no rows and no spinner to update.
            if (getView() == null) return;

            if (!isScrolling) {
                updateVisibleVolumeCellsMetadata();
            }

            ProgressBar spinnerBar = getView().findViewById(R.id.refreshSpinner);
            if (GenInAppPurchaseManager.getSharedManager().isDownloadingProducts()) {
                spinnerBar.setVisibility(View.VISIBLE);
            } else {
                spinnerBar.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Handles the begin, success and failure of a product metadata download. It rebinds that
     * volume's row and the toolbar spinner, and after a success or failure it starts the next
     * download, so metadata loads one volume after another.
     */
    private GenNotificationCenter.Observer onVolumeMetadataUpdate = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            if (getView() == null) return;

            String volumeId = (String)notification.getUserInfo().get("productId");
            GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager()
                    .getFamily()
                    .getVolumeWithId(volumeId);
            reloadVolumeCell(volumeId);

            ProgressBar spinnerBar = getView().findViewById(R.id.refreshSpinner);
            if (GenInAppPurchaseManager.getSharedManager().isDownloadingProducts()) {
                spinnerBar.setVisibility(View.VISIBLE);
            } else {
                spinnerBar.setVisibility(View.INVISIBLE);
            }

            // A begin event only refreshes the display; the next download waits for this one to
            // end.
            if (notification.getName().equals("systemProductUpdateBegin")) {
                return;
            }

            // The chain stops while the list scrolls, and VolumeScrollListener restarts it when
            // scrolling stops. The chain also stops while this volume is still downloading.
            if (isScrolling) return;

            if (isVolumeCellMetadataUpdating(volumeId)) return;

            // Visible rows that are missing metadata come first; otherwise the search continues
            // from the volume that just finished.
            if (needUpdateVisibleVolumeCellsMetadata()) {
                updateVisibleVolumeCellsMetadata();
            } else {
                updateNextVolumeCellMetadata(volumeId);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // The filter starts at the group that holds the current volume, so getCurrentVolume() has
        // to return a volume here.
        GenVolumesManager.Volume currentVolume = GenVolumesManager.getSharedManager().getCurrentVolume();

        dataFilter = currentVolume.getIsHidden() ? R.id.filterHiddenButton : R.id.filterUnhiddenButton;
        selectedVolumeId = currentVolume.getVolumeId();

        View fragmentView = inflater.inflate(R.layout.fragment_volumes_list, container, false);

        TextView refreshBadge = fragmentView.findViewById(R.id.refreshBadge);
        // reloadVolumesHeader, called further down, overwrites this text or hides the badge.
        refreshBadge.setText("1");

        ImageButton refreshButton = fragmentView.findViewById(R.id.refreshButton);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRefreshSelected();
            }
        });

        ImageButton sortButton = fragmentView.findViewById(R.id.sortButton);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSortSelected();
            }
        });

        ImageButton helpButton = fragmentView.findViewById(R.id.helpButton);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onHelpSelected();
            }
        });

        ImageButton settingsButton = fragmentView.findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSettingsSelected();
            }
        });

        // reloadVolumesDataSource runs before the adapter exists, so it skips notifyItemChanged,
        // and its header refresh finds no view yet; the explicit reloadVolumesHeader(fragmentView)
        // below covers that.
        dataAll = GenVolumesManager.getSharedManager().getFamily().getVolumes();
        reloadVolumesDataSource();

        volumesAdapter = new VolumeArrayAdapter(fragmentView.getContext());

        recyclerView = (SwipeMenuRecyclerView)fragmentView.findViewById(R.id.listview);
        recyclerView.addItemDecoration(new VolumeDividerDecoration(
                fragmentView.getContext(), R.drawable.volume_listitem_divider));
        recyclerView.setAdapter(volumesAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(fragmentView.getContext()));

        // The interpolators are set before any row exists, because VolumeViewHolder copies them
        // from the recycler view.
        recyclerView.setOpenInterpolator(new LinearInterpolator());
        recyclerView.setCloseInterpolator(new LinearInterpolator());
        recyclerView.setOnSwipeListener(new VolumeSwipeListener());

        recyclerView.addOnScrollListener(new VolumeScrollListener());

        reloadVolumesHeader(fragmentView);

        // One observer serves all three product update names and tells them apart by notification
        // name. Both observers are removed in onDestroyView.
        GenNotificationCenter.getSharedCenter().addObserver(
                "systemProductUpdateBegin", null,  onVolumeMetadataUpdate);
        GenNotificationCenter.getSharedCenter().addObserver(
                "systemProductUpdateSuccess", null, onVolumeMetadataUpdate);
        GenNotificationCenter.getSharedCenter().addObserver(
                "systemProductUpdateFailure", null, onVolumeMetadataUpdate);
        GenNotificationCenter.getSharedCenter().addObserver(
                "systemReachabilityChanged", null, onNetworkChanged);

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the subscriptions in onCreateView, so notifications stop once the view is
        // gone.
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumeMetadataUpdate);
        GenNotificationCenter.getSharedCenter().removeObserver(onNetworkChanged);
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host has to implement the listener; any other context throws ClassCastException on
        // attach.
        if (context instanceof VolumesListFragmentListener) {
            listener = (VolumesListFragmentListener)context;
        } else {
            throw new ClassCastException(context.toString() + " must implemenet GenVolumesListFragment.VolumesListFragmentListener");
        }
    }

    @Override
    public void onStart() {
        GenVolumesManager.Volume currentVolume = GenVolumesManager.getSharedManager().getCurrentVolume();
        // Recalculates the current volume's progress before the fragment starts, ahead of the list
        // reload in onResume.
        if (currentVolume != null) {
            currentVolume.calculateProgress();
        }

        super.onStart();
    }

    @Override
    public void onPause() {
        // Saves the scroll state as the first visible adapter position and the top offset of the
        // first attached child, in the "Library" preferences (mode 0 is private); onResume reads
        // both back.
        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        View childView = recyclerView.getChildAt(0);
        int top = childView == null ? 0 : childView.getTop();

        SharedPreferences prefs = GenericApplication.getAppContext()
                .getSharedPreferences("Library", 0);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt("lastVisibleIndex", firstVisiblePosition);
        prefsEditor.putInt("lastVisibleTop", top);
        prefsEditor.apply();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        reloadVolumesTable();

        // The fragment has to be created with arguments, because getArguments() is used without a
        // check.
        checkState = getArguments().getBoolean(NEED_CHECK_STATE, false);
        if (checkState) {
            // In check-state mode the host is told on every resume which volume is selected.
            if (selectedVolumeId != null) {
                listener.onVolumeSelected(selectedVolumeId, GenVolumeSelectAction.Open);
            }
        }

        SharedPreferences prefs = GenericApplication.getAppContext()
                .getSharedPreferences("Library", 0);
        int lastVisibleIndex = prefs.getInt("lastVisibleIndex", 0);
        int lastVisibleTop = prefs.getInt("lastVisibleTop", 0);

        if (recyclerView != null) {
            // Restores the saved offset only if that position still exists. For example, a saved
            // index of 15 with 10 items (the header plus 9 volumes) scrolls to the top instead.
            if (volumesAdapter.getItemCount() > lastVisibleIndex) {
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(
                        lastVisibleIndex, lastVisibleTop);
            } else {
                recyclerView.scrollToPosition(0);
            }
        }
    }

    /**
     * Rebuilds data from dataAll according to the filter, then refreshes header row 0 (its counts)
     * and the toolbar but not the volume rows. A caller that changes which volumes are shown has
     * to notify the whole adapter afterwards.
     */
    private void reloadVolumesDataSource() {
        data = new ArrayList<GenVolumesManager.Volume>();
        if (dataFilter == R.id.filterHiddenButton) {
            for (GenVolumesManager.Volume volume: dataAll) {
                if (volume.getIsHidden()) {
                    data.add(volume);
                }
            }
        } else
        if (dataFilter == R.id.filterUnhiddenButton) {
            for (GenVolumesManager.Volume volume: dataAll) {
                if (!volume.getIsHidden()) {
                    data.add(volume);
                }
            }
        } else {
            // Under the all filter, data is the same list object as dataAll.
            data = dataAll;
        }

        if (volumesAdapter != null) {
            volumesAdapter.notifyItemChanged(0);
        }

        reloadVolumesHeader();
    }

    /**
     * Fetches the volumes from the manager again, refilters them and rebinds every row, then
     * starts metadata downloads for the visible rows unless the list is scrolling.
     */
    public void reloadVolumesTable() {
        dataAll = GenVolumesManager.getSharedManager().getFamily().getVolumes();
        reloadVolumesDataSource();

        volumesAdapter.notifyDataSetChanged();

        if (!isScrolling) {
            updateVisibleVolumeCellsMetadata();
        }
    }

    /**
     * Rebinds one row by volume id. A volume in data at index 4 maps to position 5. A volume that
     * is not in data gives indexOf -1 and position 0, which is skipped, so the header is never
     * rebound here.
     */
    public void reloadVolumeCell(String volumeId) {
        if (getView() == null) return;

        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager()
                .getFamily().getVolumeWithId(volumeId);

        int position = data.indexOf(volume) + volumesAdapter.getHeadersCount();
        if (position >= volumesAdapter.getHeadersCount()) {
            volumesAdapter.notifyItemChanged(position);
        }
    }

    public void reloadVolumesHeader() {
        View view = getView();
        if (view != null) {
            reloadVolumesHeader(view);
        }
    }

    /**
     * Refreshes the toolbar: the volume count with a singular or plural word, the badge with the
     * count of more volumes (hidden at zero), the spinner, and the sort icon.
     */
    private void reloadVolumesHeader(View view) {
        if (view == null)
            return;

        TextView counterLabel = view.findViewById(R.id.counterLabel);
        counterLabel.setText(String.format("%d %s",
                dataAll.size(),
                dataAll.size() == 1 ?
                        getString(R.string.GenLibraryHeaderLabel1Volume) :
                        getString(R.string.GenLibraryHeaderLabelXVolumes)
        ));

        TextView refreshBadge = view.findViewById(R.id.refreshBadge);
        int moreVolumesCount = GenVolumesManager.getSharedManager().getFamily().getMoreVolumesCount();
        if (moreVolumesCount == 0) {
            refreshBadge.setVisibility(View.INVISIBLE);
        } else {
            refreshBadge.setVisibility(View.VISIBLE);
            refreshBadge.setText(Integer.toString(moreVolumesCount));
        }

        ProgressBar refreshSpinner = view.findViewById(R.id.refreshSpinner);
        if (GenInAppPurchaseManager.getSharedManager().isDownloadingProducts()) {
            refreshSpinner.setVisibility(View.VISIBLE);
        } else {
            refreshSpinner.setVisibility(View.INVISIBLE);
        }

        // A leading "-" in the sort key means descending order
        String sortKey = GenVolumesManager.getSharedManager().getFamily().getSortKey();
        boolean sortAsc = !sortKey.startsWith("-");
        // Strips the sign from the key; for example, "-name" becomes "name" with sortAsc false,
        // which selects the Z-A icon.
        if (!sortAsc && sortKey.length() > 0) {
            sortKey = sortKey.substring(1);
        }

        // An unrecognized sort key leaves the button's current icon in place.
        Bitmap sortIcon = null;
        if (sortKey.equals("index")) {
            if (sortAsc) {
                sortIcon = BitmapFactory.decodeResource(getResources(), R.drawable.sorticon_oldest);
            } else {
                sortIcon = BitmapFactory.decodeResource(getResources(), R.drawable.sorticon_newest);
            }
        } else if (sortKey.equals("isPurchased")) {
            if (sortAsc) {
                sortIcon = BitmapFactory.decodeResource(getResources(), R.drawable.sorticon_buy);
            } else {
                sortIcon = BitmapFactory.decodeResource(getResources(), R.drawable.sorticon_mine);
            }
        } else if (sortKey.equals("name")) {
            if (sortAsc) {
                sortIcon = BitmapFactory.decodeResource(getResources(), R.drawable.sorticon_az);
            } else {
                sortIcon = BitmapFactory.decodeResource(getResources(), R.drawable.sorticon_za);
            }
        }

        if (sortIcon != null) {
            ImageButton sortButton = view.findViewById(R.id.sortButton);
            sortButton.setImageBitmap(sortIcon);
        }
    }

    /**
     * Under the not-hidden filter, a newly hidden volume leaves the list, so if it was selected
     * the selection moves to a neighbour. Under the other filters it stays visible, and in
     * check-state mode the host gets Open for it again. The table is reloaded afterwards.
     */
    public void hideVolume(String volumeId) {
        if (dataFilter == R.id.filterUnhiddenButton) {
            if (volumeId.equals(selectedVolumeId)) {
                advanceSelectedVolume();
            }
        } else {
            if (checkState && volumeId.equals(selectedVolumeId)) {
                listener.onVolumeSelected(volumeId, GenVolumeSelectAction.Open);
            }
        }

        reloadVolumesTable();
        reloadVolumesDataSource();
    }

    /**
     * Mirrors hideVolume for the hidden filter; when the volume stays in view, the host gets Info
     * instead of Open.
     */
    public void unhideVolume(String volumeId) {
        if (dataFilter == R.id.filterHiddenButton) {
            if (volumeId.equals(selectedVolumeId)) {
                advanceSelectedVolume();
            }
        } else {
            if (checkState && volumeId.equals(selectedVolumeId)) {
                listener.onVolumeSelected(volumeId, GenVolumeSelectAction.Info);
            }
        }

        reloadVolumesTable();
    }

    /**
     * Picks the row after the selected one in the current data, or the one before it if the
     * selected row was last. For example, a selection at index 4 of 5 moves to index 3, and a list
     * with one row gives index -1 and clears the selection. Callers run this before reloading, so
     * the indexes still include the volume that is leaving the list.
     */
    private void advanceSelectedVolume() {
        if (selectedVolumeId != null) {
            GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager()
                    .getFamily()
                    .getVolumeWithId(selectedVolumeId);
            int index = data.indexOf(volume);

            if (index == data.size() - 1) {
                index = data.size() - 2;
            } else {
                index = index + 1;
            }

            selectedVolumeId = index < 0 ? null : data.get(index).getVolumeId();
        }

        // In check-state mode the host is told the new selection, which can be null.
        if (checkState) {
            listener.onVolumeSelected(selectedVolumeId, GenVolumeSelectAction.Open);
        }
    }

    /**
     * Clears the selection. In check-state mode the old row is rebound so it loses its selected
     * state, and the host receives Open with a null id.
     */
    public void removeSelectedVolume() {
        final String oldSelectedVolumeId = selectedVolumeId;

        selectedVolumeId = null;
        if (checkState) {
            reloadVolumeCell(oldSelectedVolumeId);
            listener.onVolumeSelected(selectedVolumeId, GenVolumeSelectAction.Open);
        }
    }

    /**
     * Unless the all filter is shown, also switches the filter to the group that holds the volume,
     * so the selected row stays in the list. data is not rebuilt here; the new filter applies at
     * the next reloadVolumesDataSource. Outside the all filter the id has to resolve to a volume,
     * because the result is used without a check.
     */
    public void setSelectedVolume(String volumeId) {
        selectedVolumeId = volumeId;

        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager()
                .getFamily()
                .getVolumeWithId(selectedVolumeId);
        if (dataFilter != R.id.filterAllButton) {
            if (volume.getIsHidden()) {
                dataFilter = R.id.filterHiddenButton;
            } else {
                dataFilter = R.id.filterUnhiddenButton;
            }
        }
    }

    public String getSelectedVolumeId() {
        return selectedVolumeId;
    }

    /**
     * Metadata counts as missing when something has a URL but no local copy: the small or large
     * thumbnail, the puzzles info (with an info URL), or volume data dated before the catalog date
     * (with a volume URL). An unknown id reports false.
     */
    private boolean isVolumeCellMetadataMissing(String volumeId) {
        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager()
                .getFamily()
                .getVolumeWithId(volumeId);

        if (volume == null)
            return false;

        boolean needUpdate =
                (!volume.hasSmallThumbnail() && !TextUtils.isEmpty(volume.getSmallUrl())) ||
                        (!volume.hasLargeThumbnail() && !TextUtils.isEmpty(volume.getLargeUrl())) ||
                        (TextUtils.isEmpty(volume.getPuzzlesInfo()) && !TextUtils.isEmpty(volume.getInfoUrl())) ||
                        (volume.getDate().before(volume.getCatalogDate()) && !TextUtils.isEmpty(volume.getVolumeUrl()));

        return needUpdate;
    }

    /**
     * Reports whether the purchase manager is downloading this volume's metadata.
     */
    private boolean isVolumeCellMetadataUpdating(String volumeId) {
        return GenInAppPurchaseManager.getSharedManager().isDownloadingProductMetadata(volumeId);
    }

    /**
     * Only checks the visible rows; it starts no downloads.
     */
    private boolean needUpdateVisibleVolumeCellsMetadata() {
        if (getView() == null)
            return false;

        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        int firstPosition = layoutManager.findFirstVisibleItemPosition();
        int lastPosition = layoutManager.findLastVisibleItemPosition();
        // Adapter positions are turned into data indexes and clamped; for example, visible
        // positions 0 to 7 with 5 volumes become indexes 0 to 4. When nothing is visible, both
        // positions are -1, giving first 0 and last -2, so the loop does not run.
        firstPosition = Math.max(firstPosition - volumesAdapter.getHeadersCount(), 0);
        lastPosition = Math.min(lastPosition - volumesAdapter.getHeadersCount(), data.size() - 1);

        for (int position = firstPosition; position <= lastPosition; ++position) {
            GenVolumesManager.Volume volume = data.get(position);

            if (isVolumeCellMetadataMissing(volume.getVolumeId()) &&
                !isVolumeCellMetadataUpdating(volume.getVolumeId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Starts a download unless the id is unknown, or the network is being monitored and is
     * unreachable; when the network is not monitored, the download is attempted regardless.
     */
    private void updateVolumeCellMetadata(String volumeId) {
        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager()
                .getFamily()
                .getVolumeWithId(volumeId);
        if (volume == null)
            return;

        if (GenNetworkManager.getSharedManager().isMonitoring() &&
                !GenNetworkManager.getSharedManager().isReachable())
            return;

        GenInAppPurchaseManager.getSharedManager().downloadProductMetadata(volumeId);
    }

    /**
     * Walks dataAll in a circle, starting after volumeId, and starts one download for the first
     * volume that is missing metadata and not already downloading, so each finished download
     * starts at most one more. Because it uses dataAll, volumes hidden by the filter are covered
     * too.
     */
    private void updateNextVolumeCellMetadata(String volumeId) {
        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager()
                .getFamily()
                .getVolumeWithId(volumeId);
        if (volume == null)
            return;

        if (GenNetworkManager.getSharedManager().isMonitoring() &&
                !GenNetworkManager.getSharedManager().isReachable())
            return;

        int pos = dataAll.indexOf(volume);
        for (int i = 1; i < dataAll.size(); ++i) {
            // The index wraps, and the start volume (i = 0) is skipped; for 5 volumes starting at
            // index 3, the walk checks 4, 0, 1 and 2.
            int p = (pos + i) % dataAll.size();
            GenVolumesManager.Volume vol = dataAll.get(p);
            if (isVolumeCellMetadataMissing(vol.getVolumeId()) &&
                    !isVolumeCellMetadataUpdating(vol.getVolumeId())) {
                updateVolumeCellMetadata(vol.getVolumeId());
                break;
            }
        }
    }

    /**
     * Starts downloads for every visible row that is missing metadata. If none needed one, it
     * falls back to the circular search starting at the first volume, which checks indexes 1 to
     * size-1.
     */
    private void updateVisibleVolumeCellsMetadata() {
        if (GenNetworkManager.getSharedManager().isMonitoring() &&
                !GenNetworkManager.getSharedManager().isReachable())
            return;

        if (getView() == null)
            return;

        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        int firstPosition = layoutManager.findFirstVisibleItemPosition();
        int lastPosition = layoutManager.findLastVisibleItemPosition();
        firstPosition = Math.max(firstPosition - volumesAdapter.getHeadersCount(), 0);
        lastPosition = Math.min(lastPosition - volumesAdapter.getHeadersCount(), data.size() - 1);
        boolean needUpdate = false;
        for (int position = firstPosition; position <= lastPosition; ++position) {
            GenVolumesManager.Volume volume = data.get(position);
            if (isVolumeCellMetadataMissing(volume.getVolumeId()) &&
                    !isVolumeCellMetadataUpdating(volume.getVolumeId())) {
                updateVolumeCellMetadata(volume.getVolumeId());
                needUpdate = true;
            }
        }

        if (!needUpdate && dataAll.size() > 0) {
            updateNextVolumeCellMetadata(dataAll.get(0).getVolumeId());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Maps the stored context-menu position to a data index. Restart and refresh each show a
        // confirmation dialog first, and every item is reported as handled.
        int position = volumesAdapter.getContextItemPosition() - volumesAdapter.getHeadersCount();
        GenVolumesManager.Volume volume = data.get(position);

        int itemId = item.getItemId();
        if (itemId == R.id.menubutton_restart) {
            restartVolumeAction(volume.getVolumeId());
            return true;
        }
        if (itemId == R.id.menubutton_refresh) {
            refreshVolumeAction(volume.getVolumeId());
        }
        return true;
    }

    /**
     * Hide and unhide change nothing in the fragment; they only pass the action to the listener.
     */
    void hideVolumeAction(String volumeId) {
        listener.onVolumeSelected(volumeId, GenVolumeSelectAction.Hide);
    }

    void unhideVolumeAction(String volumeId) {
        listener.onVolumeSelected(volumeId, GenVolumeSelectAction.Unhide);
    }

    /**
     * Shows a confirmation dialog that cannot be cancelled by tapping outside it. Only the
     * positive button sends Reset to the listener; the negative button just dismisses the dialog.
     */
    void restartVolumeAction(final String volId) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog
                .setTitle(R.string.GenWarningAlertTitle)
                .setMessage(R.string.GenVolumeInfoRestartAlertMessage)
                .setCancelable(false)
                .setNegativeButton(R.string.GenButtonTitleCancel, null)
                .setPositiveButton(R.string.GenButtonTitleRestart, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onVolumeSelected(volId, GenVolumeSelectAction.Reset);
                    }
                });

        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Uses the same confirmation pattern; confirming sends Syncronize to the listener.
     */
    void refreshVolumeAction(final String volId) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog
                .setTitle(R.string.GenWarningAlertTitle)
                .setMessage(R.string.GenVolumeInfoRefreshAlertMessage)
                .setCancelable(false)
                .setNegativeButton(R.string.GenButtonTitleCancel, null)
                .setPositiveButton(R.string.GenButtonTitleRefresh, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onVolumeSelected(volId, GenVolumeSelectAction.Syncronize);
                    }
                });

        AlertDialog alert = alertDialog.create();
        alert.show();
    }
}
