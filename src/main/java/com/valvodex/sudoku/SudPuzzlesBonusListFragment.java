/*
 * Fills each bonus-puzzle row with a size label and a difficulty label on top of the base row
 * view.
 */
package com.valvodex.sudoku;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvodex.generic.GenPuzzlesBonusListFragment;
import com.valvodex.generic.GenVolumesManager;

public class SudPuzzlesBonusListFragment extends GenPuzzlesBonusListFragment {
	@Override
	protected GenPuzzlesBonusListFragment.PuzzlesArrayAdapter createAdapter(Context activity) {
		return new PuzzlesArrayAdapter(activity);
	}

	private class PuzzlesArrayAdapter extends GenPuzzlesBonusListFragment.PuzzlesArrayAdapter {

		public PuzzlesArrayAdapter(Context context) {
			super(context);
		}
		
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View rowView = super.getView(position, convertView, parent);
			
			final GenVolumesManager.BonusPuzzle ti = (GenVolumesManager.BonusPuzzle)getItem(position);
			
			TextView variantLabel = (TextView)rowView.findViewById(R.id.variantLabel);
			TextView difficultyLabel = (TextView)rowView.findViewById(R.id.difficultyLabel);
			
			// Size is the fallback label. When the model string has a part before its first dot,
			// that part is formatted instead, so model "12.3" passes "12" to the format.
			String model = ti.getSize();
			String modelString = ti.getModel();
			if(modelString.length() > 0) {
				String[] modelComponents = modelString.split("\\.");
				// A model made only of dots, such as "..", splits into no parts and keeps the
				// size.
				if(modelComponents.length > 0) {
					String modelSizeString = modelComponents[0];
					model = getString(R.string.SudPuzzleInfoSizeShortFmt, modelSizeString);
				}
			}
			
			variantLabel.setText(model);					
			difficultyLabel.setText(String.format("%s", ti.getDifficulty()));
			return rowView;
		}
	}
}
