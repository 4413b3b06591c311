/*
 * Gives each puzzle row the localized variant name in its size label, and the size followed by the
 * difficulty, separated by a space, in its difficulty label.
 */
package com.valvodex.sudoku;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvodex.generic.GenAppUtils;
import com.valvodex.generic.GenPuzzlesListFragment;
import com.valvodex.generic.GenVolumesManager;

public class SudPuzzlesListFragment extends GenPuzzlesListFragment {
	@Override
	protected GenPuzzlesListFragment.PuzzlesArrayAdapter createAdapter(Context activity, DisplayType type) {
		return new PuzzlesArrayAdapter(activity, type);
	}

	private class PuzzlesArrayAdapter extends GenPuzzlesListFragment.PuzzlesArrayAdapter {

		public PuzzlesArrayAdapter(Context context, DisplayType type) {
			super(context, type);
		}
		
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			// The base row is built first; only the two labels are overwritten.
			View rowView = super.getView(position, convertView, parent);
			final GenVolumesManager.Puzzle ti = (GenVolumesManager.Puzzle)getItem(position);
			TextView sizeLabel = (TextView)rowView.findViewById(R.id.sizeLabel);
			TextView difficultyLabel = (TextView)rowView.findViewById(R.id.difficultyLabel);
			sizeLabel.setText(GenAppUtils.getLocalizedVariantName(ti.getVariant()));
			difficultyLabel.setText(String.format("%s %s", ti.getSize(), ti.getDifficulty()));
			
			return rowView;
		}
	}
}
