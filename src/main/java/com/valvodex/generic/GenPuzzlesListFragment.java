/*
 * Shows the puzzles of one volume as either a list or a grid and lets the user open one, reporting
 * the choice to the host activity. Both views are built in onCreateView, each with its own header
 * and adapter, and only the display type saved in shared preferences is left visible; the radio
 * groups in the headers switch views and store the new choice. Lifecycle callbacks keep the data
 * current: onResume reloads both adapters and the header counters and listens for volume updates
 * until onPause, while a separate observer, registered from onCreateView until onDestroyView,
 * tracks metadata downloads for the selected volume and updates the spinner and thumbnail.
 */
package com.valvodex.generic;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;

public class GenPuzzlesListFragment extends Fragment implements
		AdapterView.OnItemClickListener, GenNotificationCenter.Observer, RadioGroup.OnCheckedChangeListener {
    /**
     * Callbacks the host activity must implement; onAttach enforces this, so listener is set
     * before any click handler can fire.
     */
    public interface PuzzlesListFragmentListener {
    	public void onPuzzleSelected(String puzzleId);
    	
    	public void onHelpSelected();
    	
    	public void onSettingsSelected();
    }
    
    private PuzzlesListFragmentListener listener;
    
	public static final String SELECTED_VOLUME_ID = "selectedVolumeId";
	public static final String NEED_ACTION_BUTTONS = "needActionButtons";
	public static final String DISPLAY_TYPE = "puzzlesDisplayType";
	
	public static enum DisplayType {
		List,
		Grid
	}
	
	/**
	 * Adapter shared by the list and the grid; type picks the row layout, the thumbnail size and
	 * the default thumbnail, and the data is re-read from the selected volume on every
	 * notifyDataSetChanged.
	 */
	public class PuzzlesArrayAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<GenVolumesManager.Puzzle> data;
		private Bitmap defaultThumbnail;
		protected GenPuzzlesListFragment.DisplayType type;
		
		public PuzzlesArrayAdapter(Context context, DisplayType type) {
	        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        
			this.data = getSelectedVolume().getPuzzles();
			this.type = type;
			
			// Draws a placeholder thumbnail once per adapter for puzzles without their own image:
			// a white square with a tinted pencil icon inset by offset and a 1-pixel grey border.
			// For a list at density 2 the square is 88 px and the inset 20 px; in grid mode the
			// inset is 28/88 of the side, so an 88 px side gives 28.
			DisplayMetrics metrics = GenAppUtils.getDisplayMetrics();
			float scale = metrics.density;
			int size = Math.round((type == DisplayType.List ? 44 : GenGraphicUtils.getPuzzleLargeThumbnailSize()) * scale);
			this.defaultThumbnail = Bitmap.createBitmap(metrics, size, size, Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(this.defaultThumbnail);
	        canvas.drawColor(Color.WHITE);
			int color = ResourcesCompat.getColor(getResources(), R.color.family_color_mid, null);
	        Drawable drawable;
	        int offset;
	        if (type == DisplayType.List) {
				drawable = DrawableCompat.wrap(getResources().getDrawable(R.drawable.icon_pencil_list, null));
				offset = Math.round(10 * scale);
	        }
	        else {
				drawable = DrawableCompat.wrap(getResources().getDrawable(R.drawable.icon_pencil_grid, null));
				offset = Math.round(28 * ((float)size / 88));
	        }
			drawable.setBounds(offset, offset, size - offset, size - offset);
			DrawableCompat.setTintMode(drawable, PorterDuff.Mode.MULTIPLY);
			DrawableCompat.setTint(drawable, color);
			drawable.draw(canvas);
	        // Shrinking size by one keeps the border rectangle inside the bitmap: an 88 px bitmap
	        // gets a stroke from 0 to 87.
	        RectF inner = new RectF(0, 0, --size, size);
	        Paint paint = new Paint();
	        paint.setColor(Color.rgb(95, 95, 95));
	        paint.setStyle(Paint.Style.STROKE);
	        paint.setStrokeWidth(1);
	        canvas.drawRect(inner, paint);
		}
		
		@Override
		public void notifyDataSetChanged() {
			// Refreshes the shared showTime flag here so a settings change shows up on the next
			// redraw of either adapter.
			showTime = GenSettingsActivity.getShowTime();
			this.data = getSelectedVolume().getPuzzles();
			
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return this.data.size();
		}

		@Override
		public Object getItem(int position) {
			return this.data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids come from the puzzle id rather than the position, so a row keeps its id when the
			// list is reloaded, which hasStableIds promises.
			return ((GenVolumesManager.Puzzle) getItem(position)).getPuzzleId().hashCode();
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        View view = convertView;
	        if (view == null) {
	        	if (this.type == DisplayType.List) {
	        		view = inflater.inflate(R.layout.activity_puzzles_list_item, parent, false); 
	        	}
	        	else {
	        		view = inflater.inflate(R.layout.activity_puzzles_grid_item, parent, false); 
	        	}
	        }
	        GenVolumesManager.Puzzle puzzle = (GenVolumesManager.Puzzle) this.getItem(position);
	        ((TextView) view.findViewById(R.id.bulletLabel))
	        	.setText(String.format("%d", position + 1));
	        ((TextView) view.findViewById(R.id.sizeLabel))
	        	.setText(puzzle.getSize());
	        TextView timeLabel = (TextView) view.findViewById(R.id.timeLabel);
			int time = puzzle.getTime();
			// Time is in seconds and shown as hours:minutes:seconds; 3725 becomes 01:02:05.
			if (showTime) {
				timeLabel.setText(String.format("%02d:%02d:%02d",
					time / 3600, time % 3600 / 60, time % 60));
			}
			else {
				timeLabel.setText("");
			}
			TextView difficultyLabel = (TextView) view.findViewById(R.id.difficultyLabel);
			difficultyLabel.setText(puzzle.getDifficulty());
			ProgressBar bar = (ProgressBar) view.findViewById(R.id.progressBar);
	    	bar.setMax(100);
	    	// Progress is scaled by 100 and truncated, so 0.456 shows as 45 out of 100.
	    	bar.setProgress((int) (puzzle.getProgress() * 100));
	    	ImageView bulletImage = (ImageView) view.findViewById(R.id.bulletImage);
	    	// Solved takes priority over saved; only a puzzle that is neither gets the blue
	    	// bullet.
	    	if (puzzle.getIsSolved()) {
	    		bulletImage.setImageResource(R.drawable.bullet_list_green);
	    	}
	    	else if (puzzle.getIsSaved()) {
	    		bulletImage.setImageResource(R.drawable.bullet_list_orange);
	    	}
	    	else {
	    		bulletImage.setImageResource(R.drawable.bullet_list_blue);
	    	}
	    	// Marks the puzzle currently being played; INVISIBLE rather than GONE keeps the row
	    	// layout the same either way.
	    	View solvingView = view.findViewById(R.id.nowSolvingImage);
	    	solvingView.setVisibility(
	    		puzzle.getPuzzleId().equals(
	    			GenVolumesManager.getSharedManager().getPlayingPuzzleId()) ? View.VISIBLE : View.INVISIBLE);
	        ImageView thumbnailImage = (ImageView) view.findViewById(R.id.thumbnailImage);
	    	Bitmap thumbnail;
        	if (this.type == DisplayType.List) {
        		thumbnail = puzzle.getSmallThumbnail();
        	}
        	else {
        		thumbnail = puzzle.getLargeThumbnail();
        	}
	        thumbnailImage.setImageBitmap(thumbnail == null ? this.defaultThumbnail : thumbnail);
	        return view;
		}
	}
	
	/**
	 * Handles the begin, success and failure notifications of a product metadata download, but
	 * only for the selected volume. The header thumbnail is replaced only on success, falling back
	 * to a bundled image when the volume still has none, and the spinner follows whatever the
	 * purchase manager reports at that moment.
	 */
	private GenNotificationCenter.Observer onVolumesMetadataUpdate =
			new GenNotificationCenter.Observer() {

		@Override
		public void onNotification(GenNotificationCenter.Notification notification) {
			// Notifications can arrive after the view is gone, so without this check findViewById
			// would run on a null view.
			if (getView() == null) {
				return;
			}
			GenVolumesManager.Volume selectedVolume = getSelectedVolume();
			boolean isUpdateSuccess = notification.getName().equals("systemProductUpdateSuccess");
			if (((String) notification.getUserInfo().get("productId")).equals(selectedVolume.getVolumeId())) {
				if (isUpdateSuccess) {
					ImageView thumbnailImageView = (ImageView) getView().findViewById(R.id.thumbnailImage);
					Bitmap thumbnail = selectedVolume.getLargeThumbnail();
					if (thumbnail != null) {
						thumbnailImageView.setImageBitmap(thumbnail);
					}
					else {
						thumbnailImageView.setImageResource(R.drawable.thumbnail_puzzles);
					}
				}
				ProgressBar refreshSpinner = (ProgressBar) getView().findViewById(R.id.refreshSpinner);
				if (isVolumeMetadataUpdating()) {
					refreshSpinner.setVisibility(View.VISIBLE);
				}
				else {
					refreshSpinner.setVisibility(View.INVISIBLE);
				}
			}
		}
	};
	
	private PuzzlesArrayAdapter listAdapter;
	private PuzzlesArrayAdapter gridAdapter;
	/**
	 * Read by both adapters when binding rows to decide whether to print the solving time.
	 */
	private boolean showTime;
	private View gridHeader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_puzzles_list, container, false);
		
		// Arguments must be present; getArguments is dereferenced here and in getSelectedVolume.
		boolean needActionButtons = getArguments().getBoolean(NEED_ACTION_BUTTONS, false);
		
		ImageButton helpButton = (ImageButton) view.findViewById(R.id.helpButton);
		helpButton.setVisibility(needActionButtons ? View.VISIBLE : View.INVISIBLE);
        helpButton.setOnClickListener(new View.OnClickListener() {
 			 @Override
			 public void onClick(View clickedView) {
				 listener.onHelpSelected();
			 }
		});
		ImageButton settingsButton = (ImageButton) view.findViewById(R.id.settingsButton);
		settingsButton.setVisibility(needActionButtons ? View.VISIBLE : View.INVISIBLE);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View clickedView) {
				 listener.onSettingsSelected();
			 }
		});
		ProgressBar refreshSpinner = (ProgressBar) view.findViewById(R.id.refreshSpinner);
		if (isVolumeMetadataUpdating()) {
			refreshSpinner.setVisibility(View.VISIBLE);
		}
		else {
			refreshSpinner.setVisibility(View.INVISIBLE);
		}
		
		SharedPreferences settings = getContext().getSharedPreferences(GenAppUtils.getFamilyName(), 0);
		// Restores the last chosen display, defaulting to the list on first run.
		DisplayType displayType =
				DisplayType.valueOf(settings.getString(DISPLAY_TYPE, DisplayType.List.name()));
		
		this.listAdapter = createAdapter(view.getContext(), DisplayType.List);
		ListView listView = (ListView) view.findViewById(R.id.listview);
		View header = inflater.inflate(R.layout.activity_puzzles_list_header_item, listView, false);
		// The header is not selectable, so taps on it never reach onItemClick.
		listView.addHeaderView(header, null, false);
		listView.setDividerHeight(0);
		listView.setDivider(null);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		// The list header's radio group is always checked on the list button; tapping the grid
		// button switches views in onCheckedChanged, which then checks it back.
		RadioGroup displayRadioGroup = (RadioGroup) header.findViewById(R.id.segmentedControlDisplay);
		displayRadioGroup.check(R.id.listButton);
		displayRadioGroup.setOnCheckedChangeListener(this);
		if (displayType != DisplayType.List)
			listView.setVisibility(View.GONE);
		
		this.gridAdapter = createAdapter(view.getContext(), DisplayType.Grid);
		GridViewWithHeaderAndFooter gridView = (GridViewWithHeaderAndFooter) view.findViewById(R.id.gridview);
		this.gridHeader = inflater.inflate(R.layout.activity_puzzles_grid_header_item, gridView, false);
		gridView.addHeaderView(this.gridHeader, null, false);
		// Initial column count follows the resource qualifier; onConfigurationChanged keeps it in
		// step with rotation afterwards.
		if (getResources().getBoolean(R.bool.isLandscape)) {
			gridView.setNumColumns(5);
		}
		else {
			gridView.setNumColumns(3);
		}
		gridView.setAdapter(this.gridAdapter);
		gridView.setOnItemClickListener(this);
		displayRadioGroup = (RadioGroup) this.gridHeader.findViewById(R.id.segmentedControlDisplay);
		displayRadioGroup.check(R.id.gridButton);
		displayRadioGroup.setOnCheckedChangeListener(this);
		if (displayType != DisplayType.Grid)
			gridView.setVisibility(View.GONE);
		
		this.showTime = GenSettingsActivity.getShowTime();
		
		// Must follow adapter creation, because the counters are computed from listAdapter's data.
		reloadPuzzlesHeader(view);
		
		// Registered with the same observer object so the single removeObserver in onDestroyView
		// drops all three.
		GenNotificationCenter.getSharedCenter()
			.addObserver("systemProductUpdateBegin", null, onVolumesMetadataUpdate);
		GenNotificationCenter.getSharedCenter()
			.addObserver("systemProductUpdateSuccess", null, onVolumesMetadataUpdate);
		GenNotificationCenter.getSharedCenter()
			.addObserver("systemProductUpdateFailure", null, onVolumesMetadataUpdate);
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		GenNotificationCenter.getSharedCenter().removeObserver(onVolumesMetadataUpdate);
		
		super.onDestroyView();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Rebuilds the grid header after a rotation so it is inflated for the new configuration,
	    // then restores its radio state and listener as onCreateView does.
	    GridViewWithHeaderAndFooter gridView = (GridViewWithHeaderAndFooter) getView().findViewById(R.id.gridview);
	    if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        gridView.setNumColumns(5);
	    }
	    else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
	        gridView.setNumColumns(3);
	    }
	    gridView.removeHeaderView(this.gridHeader);
	    this.gridHeader = getLayoutInflater().inflate(R.layout.activity_puzzles_grid_header_item, gridView, false);
	    gridView.addHeaderView(this.gridHeader, null, false);
	    RadioGroup displayRadioGroup = (RadioGroup) this.gridHeader.findViewById(R.id.segmentedControlDisplay);
		displayRadioGroup.check(R.id.gridButton);
		displayRadioGroup.setOnCheckedChangeListener(this);
	}
	
	protected PuzzlesArrayAdapter createAdapter(Context context, DisplayType type) {
    	return new PuzzlesArrayAdapter(context, type);
    }
	
	/**
	 * Uses the volume id passed in the arguments when present, otherwise the manager's current
	 * volume.
	 */
	private GenVolumesManager.Volume getSelectedVolume() {
    	String volumeId = getArguments().getString(SELECTED_VOLUME_ID);
    	return volumeId != null
    		? GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId)
    		: GenVolumesManager.getSharedManager().getCurrentVolume();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (!(context instanceof PuzzlesListFragmentListener)) {
	        throw new ClassCastException(context.toString()
	                + " must implemenet GenPuzzlesListFragment.PuzzlesListFragmentListener");
	    }
		listener = (PuzzlesListFragmentListener) context;
	}
	
	@Override
	public void onStart() {
		// Progress is recalculated before super.onStart so the rows show fresh percentages when
		// the adapters reload in onResume.
		GenVolumesManager.Volume selectedVolume = getSelectedVolume();
		if (selectedVolume != null) {
			selectedVolume.calculateProgress();
		}
		
		super.onStart();
	}

	@Override
	public void onPause() {
		// Stops listening for volume updates while paused; onResume registers again and reloads,
		// so no update is lost to the user.
		GenNotificationCenter.getSharedCenter().removeObserver(this);
		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		GenNotificationCenter.getSharedCenter().addObserver(
				"systemVolumesUpdated", null, this);

		reloadPuzzleTable();
		Appirater.checkRatingConditionsAndPrompt();
	}

	public void reloadPuzzleTable() {
		listAdapter.notifyDataSetChanged();
		gridAdapter.notifyDataSetChanged();
		reloadPuzzlesHeader(getView());
	}

	/**
	 * Counts puzzles by state with the same priority as the row bullets, so each puzzle is counted
	 * once: solved first, then saved, and all the rest as new.
	 */
	private void reloadPuzzlesHeader(View view) {
		int unSolved = 0,
			saved = 0,
			solved = 0;
		// Reads listAdapter's data, which notifyDataSetChanged has just refreshed when called from
		// reloadPuzzleTable.
		for (GenVolumesManager.Puzzle puzzle : this.listAdapter.data) {
			if (puzzle.getIsSolved()) {
				++solved;
				continue;
			}
			else if (puzzle.getIsSaved()) {
				++saved;
				continue;
			}
			++unSolved;
		}
		
		TextView label = (TextView)view.findViewById(R.id.newCounterLabel);
		label.setText(Integer.toString(unSolved));
		label = (TextView)view.findViewById(R.id.savedCounterLabel);
		label.setText(Integer.toString(saved));
		label = (TextView)view.findViewById(R.id.solvedCounterLabel);
		label.setText(Integer.toString(solved));

		GenVolumesManager.Volume selectedVolume = getSelectedVolume();

		ImageView image = (ImageView) view.findViewById(R.id.thumbnailImage);
		image.setImageBitmap(selectedVolume.getLargeThumbnail());
		
		label = (TextView)view.findViewById(R.id.titleLabel);
		label.setText(selectedVolume.getName());
	}

	@Override
	public void onNotification(GenNotificationCenter.Notification notification) {
		if (notification.getName().equals("systemVolumesUpdated")) {
			reloadPuzzleTable();
			Appirater.checkRatingConditionsAndPrompt();
		}
	}
	
	private boolean isVolumeMetadataUpdating() {
		GenVolumesManager.Volume selectedVolume = getSelectedVolume();
		return GenInAppPurchaseManager.getSharedManager().isDownloadingProductMetadata(selectedVolume.getVolumeId());
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The header radio groups can fire before the view exists or after it is destroyed, so
		// nothing is done then.
		if(getView() == null) return;
		ListView listView  = (ListView) getView().findViewById(R.id.listview);
		GridView gridView  = (GridView) getView().findViewById(R.id.gridview);
		SharedPreferences.Editor editor = getContext().getSharedPreferences(GenAppUtils.getFamilyName(), 0).edit();

		// A header's group always shows its own view's button: after switching views, the group
		// that fired is reset to the button matching the view it lives in, with the listener
		// removed so the reset does not call this method again. The hidden view is scrolled to the
		// top and the choice saved for the next onCreateView.
		if (checkedId == R.id.listButton) {
			listView.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
			gridView.smoothScrollToPosition(0);
			group.setOnCheckedChangeListener(null);
            group.check(R.id.gridButton);
            group.setOnCheckedChangeListener(this);
			editor.putString(DISPLAY_TYPE, DisplayType.List.name());
		}
		else if (checkedId == R.id.gridButton) {
			listView.setVisibility(View.GONE);
			listView.smoothScrollToPosition(0);
			gridView.setVisibility(View.VISIBLE);
			group.setOnCheckedChangeListener(null);
            group.check(R.id.listButton);
            group.setOnCheckedChangeListener(this);
			editor.putString(DISPLAY_TYPE, DisplayType.Grid.name());
		}
		editor.apply();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.e("Puzzle list fragment onItemClick");
		
		// Grid header occupies a full row of cells
		if (parent instanceof GridViewWithHeaderAndFooter) {
			GridViewWithHeaderAndFooter gridWithHeader = (GridViewWithHeaderAndFooter) parent;
			position += gridWithHeader.getHeaderViewCount() * gridWithHeader.getNumColumns();
		}
        GenVolumesManager.Puzzle puzzle = (GenVolumesManager.Puzzle) parent.getItemAtPosition(position);
        
		// Stores the argument volume id even when it is null, alongside the chosen puzzle, before
		// the host is told.
		GenVolumesManager.getSharedManager().setCurrentVolumeId(getArguments().getString(SELECTED_VOLUME_ID));
		GenVolumesManager.getSharedManager().setCurrentPuzzleId(puzzle.getPuzzleId());
        listener.onPuzzleSelected(puzzle.getPuzzleId());
	}
}
