/*
 * Shows the volume whose id the fragment's arguments hold, and rebuilds its labels, thumbnail,
 * price and action button on each resume and on each of three system notifications received while
 * resumed. The host context must implement VolumeInfoFragmentListener, which onAttach enforces.
 * The action button reports the volume id to the host, with Download or Purchase chosen by the
 * same missing test that reloadVolumeInfo uses to label it. Observers are registered in onResume
 * and removed in onPause.
 */
package com.valvodex.generic;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Shows one volume's name, large thumbnail, info, puzzles info and price, with the action that
 * fits it: download a free or purchased volume that has no puzzles, buy a paid one.
 */
public class GenVolumeInfoFragment extends Fragment implements GenNotificationCenter.Observer {
    /**
     * Argument key for the volume id. getVolume reads it through getArguments, so the fragment
     * must be created with an arguments Bundle that holds it.
     */
    public static final String SELECTED_VOLUME_ID = "selectedVolumeId";

    public interface VolumeInfoFragmentListener {
        void onVolumeSelected(String volumeId, GenVolumeSelectAction action);
    }

    private VolumeInfoFragmentListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing at attach time lets the click handler call listener without a null check.
        if (!(context instanceof VolumeInfoFragmentListener)) {
            throw new ClassCastException(context.toString()
                    + " must implement GenVolumeInfoFragment.VolumeInfoFragmentListener");
        }
        listener = (VolumeInfoFragmentListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_volume_info, container, false);
        view.findViewById(R.id.volumeInfoActionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks the volume up again at click time rather than keeping it, so the click
                // uses the latest state. A volume that can no longer be found makes the click do
                // nothing.
                GenVolumesManager.Volume volume = getVolume();
                if (volume == null) {
                    return;
                }
                // Missing is tested first, as in reloadVolumeInfo. The button is only visible when
                // the volume is missing or paid, so Purchase is reached only for a paid volume
                // that is not missing.
                listener.onVolumeSelected(volume.getVolumeId(), volume.getIsMissing() ?
                        GenVolumeSelectAction.Download : GenVolumeSelectAction.Purchase);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any of the three notifications leads to onNotification and a full reload.
        GenNotificationCenter.getSharedCenter().addObserver("systemVolumesUpdated", null, this);
        GenNotificationCenter.getSharedCenter().addObserver("systemProductUpdateSuccess", null, this);
        GenNotificationCenter.getSharedCenter().addObserver("systemProductPurchaseSuccess", null, this);
        // Reloads after registering, so the views show the current state even when no notification
        // follows.
        reloadVolumeInfo();
    }

    @Override
    public void onPause() {
        GenNotificationCenter.getSharedCenter().removeObserver(this);
        super.onPause();
    }

    @Override
    public void onNotification(GenNotificationCenter.Notification notification) {
        // The notification's content is ignored: every one re-reads the volume and redraws all
        // fields.
        reloadVolumeInfo();
    }

    private GenVolumesManager.Volume getVolume() {
        return GenVolumesManager.getSharedManager().getFamily()
                .getVolumeWithId(getArguments().getString(SELECTED_VOLUME_ID));
    }

    private void reloadVolumeInfo() {
        View view = getView();
        GenVolumesManager.Volume volume = getVolume();
        // The view is null before onCreateView or after the view is destroyed, and the volume is
        // null when its id is not found. In either case nothing is drawn.
        if (view == null || volume == null) {
            return;
        }

        ((TextView) view.findViewById(R.id.volumeInfoNameLabel)).setText(volume.getName());
        ImageView thumbnailImage = view.findViewById(R.id.volumeInfoThumbnailImage);
        Bitmap thumbnail = volume.getLargeThumbnail();
        if (thumbnail != null) {
            thumbnailImage.setImageBitmap(thumbnail);
        } else {
            // Falls back to the bundled drawable when the volume has no large thumbnail.
            thumbnailImage.setImageResource(R.drawable.thumbnail_puzzles);
        }
        ((TextView) view.findViewById(R.id.volumeInfoTextLabel)).setText(volume.getInfo());
        ((TextView) view.findViewById(R.id.volumeInfoPuzzlesLabel)).setText(volume.getPuzzlesInfo());

        // Paid means neither purchased nor free. The price label shows the localized free text for
        // a free volume, the price for a paid one, and is hidden for a purchased non-free volume.
        boolean paid = !volume.getIsPurchased() && !volume.getIsFree();
        TextView priceLabel = view.findViewById(R.id.volumeInfoPriceLabel);
        priceLabel.setText(volume.getIsFree() ? getString(R.string.GenVolumeInfoLabelFree) : volume.getPrice());
        priceLabel.setVisibility(paid || volume.getIsFree() ? View.VISIBLE : View.GONE);

        // Download a volume the user may open but that has no puzzles; buy a paid one.
        Button actionButton = view.findViewById(R.id.volumeInfoActionButton);
        // A missing volume gets Download even when it is also paid, because this branch comes
        // first.
        if (volume.getIsMissing()) {
            actionButton.setText(R.string.GenVolumeInfoButtonDownload);
            actionButton.setVisibility(View.VISIBLE);
        } else if (paid) {
            actionButton.setText(getString(R.string.GenVolumeInfoButtonBuyFmt, volume.getPrice()));
            actionButton.setVisibility(View.VISIBLE);
        } else {
            actionButton.setVisibility(View.GONE);
        }
    }
}
