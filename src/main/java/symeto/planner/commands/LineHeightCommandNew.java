/*
 * Lets the user choose the line height with zoom buttons, using a step size set by three radio
 * buttons, and previews three rows at that height. processCreateView reads the start value from
 * the arguments or the saved state, clamps it to the bounds in the preferences and wires up the
 * controls. Each zoom recomputes lineHeightSp and calls updatePreview, which resizes the rows and
 * shows the height in inches as the title. The height and the step are saved across recreation,
 * and the height is returned by getCurData.
 */
package symeto.planner.commands;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ZoomControls;

import symeto.planner.R;
import symeto.planner.adapters.SelectablesListActivity;
import symeto.planner.common.Debug;
import symeto.planner.common.Preferences;

public class LineHeightCommandNew extends BaseCommand {
		private int minValue;
		private int maxValue;
		private int step;
		
		private int lineHeightSp;
		private float density;
		private String inchesStr;
		private View preview1;
		private View preview2;
		private View preview3;
		/**
		 * One set of layout params is shared by all three preview rows; the constructor sets them
		 * to align top-start.
		 */
		private final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		private LinearLayout previewPanel;
		private TextView tvTitle;
	
	//Constructor: 
	public LineHeightCommandNew(){
			layoutParams.gravity = Gravity.TOP | Gravity.START;
	}	
	
	/**
	 * tvTitle is null until processCreateView finds it, so earlier calls do nothing.
	 */
	void setTitle(CharSequence title){
		if (tvTitle != null)
			tvTitle.setText(title);
	}

	@Override
	protected void processCreateView(Bundle data, Bundle args) {
		tvTitle = frame.findViewById(R.id.textView_title);
		TextView tvTitleHeader = frame.findViewById(R.id.textView_title_header);
		tvTitleHeader.setText(R.string.line_height);
		inchesStr = ctx.getString(R.string.inch);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		density = dm.density;
		
		previewPanel = frame.findViewById(R.id.line_height_preview );
		preview1 = View.inflate(ctx, R.layout.preview_line, null);
		preview2 = View.inflate(ctx, R.layout.preview_line_empty, null);
		preview3 = View.inflate(ctx, R.layout.preview_line_empty, null);
		previewPanel.setVisibility(View.VISIBLE);
		// Saved state takes precedence over the argument when the view is recreated.
		lineHeightSp = data == null ? getIntArg("Value", 0) : data.getInt("Key cur value");
		Preferences prefs = Preferences.getPrefs(ctx);
		minValue = prefs.getMinLineHeight(ctx);
		maxValue = prefs.getMaxLineHeight(ctx);
		// Clamps to the preference bounds; for example, with bounds 20 to 80, a value of 100
		// becomes 80.
		lineHeightSp = Math.max(lineHeightSp, minValue);
		lineHeightSp = Math.min(lineHeightSp, maxValue);
		Debug.trace("LineHeightCommand processCreateView lineHeight %d minValue %d maxValue %d seekValue %d", lineHeightSp, minValue, maxValue, lineHeightSp - minValue);
		
		
		// The first display uses a step of 4; after that, the saved step is used.
		step = (data == null) ? 4 : data.getInt("Key step");
		
		RadioButton rb = frame.findViewById(R.id.radioButton1);
		// A step other than 1, 4 or 16 leaves every radio button unchecked.
		if (step == 1)
			rb.setChecked(true);

		rb.setOnClickListener((v) -> step = 1);
		rb = frame.findViewById(R.id.radioButton2);
		if (step == 4)
			rb.setChecked(true);
		rb.setOnClickListener((v) -> step = 4);
		rb = frame.findViewById(R.id.radioButton3);
		if (step == 16)
			rb.setChecked(true);
		rb.setOnClickListener((v) -> step = 16);
		ZoomControls zc = frame.findViewById(R.id.zoomControls1);
		zc.setOnZoomInClickListener((v) -> onZoom(true));
		zc.setOnZoomOutClickListener((v) -> onZoom(false));
	
		updatePreview();
	}
	
	private void updatePreview(){
		// The height is converted to pixels by multiplying by the display density; for example, 40
		// at density 2.0 gives 80 px.
		int newPxLineHeight = (int)(lineHeightSp * density); 
		preview1.setMinimumHeight(newPxLineHeight);
		preview2.setMinimumHeight(newPxLineHeight);
		preview3.setMinimumHeight(newPxLineHeight);
		// The rows are removed and added again so the panel lays them out with their new minimum
		// heights.
		previewPanel.removeAllViews();
		previewPanel.addView(preview1, layoutParams);
		previewPanel.addView(preview2, layoutParams);
		previewPanel.addView(preview3, layoutParams);
		previewPanel.requestLayout();
		setTitle(displayedValue(lineHeightSp));
	}
	
	private void onZoom(boolean increment){
		if (increment)
			lineHeightSp = (int) Math.min(Math.floor((lineHeightSp + step * 1.5f)/step) * step, maxValue);
		else
			lineHeightSp = (int)Math.max(Math.round((lineHeightSp - step * 1.5f)/step) * step, minValue);
		updatePreview();
	}

	@Override
	protected Object getCurData(){
		return lineHeightSp;	
	}

	@Override
	public void onSaveInstanceState(Bundle data) {
		super.onSaveInstanceState(data);	
		data.putInt("Key cur value", lineHeightSp);
		data.putInt("Key step", step);
	}

	private String displayedValue(int spVal){		
		// Treats 160 units as one inch, so 40 is shown as 0.250.
		float inches = spVal / 160f;
		return String.format("%.3f %s", inches, inchesStr);
	}

	@Override
	protected int getChildLayout() {
		return R.layout.command_line_height_panel;
	}

	public static void showBox(SelectablesListActivity act, int commandId){
		LineHeightCommandNew obj = new LineHeightCommandNew();
		Bundle data = new Bundle();
		// The box opens at the line height stored in the preferences.
		data.putInt("Value", Preferences.getPrefs(act).getLineHeight());
		act.showCommandFragment(obj, commandId, data);		
	}
}
