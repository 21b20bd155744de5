/*
 * Builds two alert dialogs and returns each one unshown, so the caller must call show(). One lets
 * the user pick a percentage on a seek bar and reports it through a SeekValueListener. The other
 * wraps a HoloColorPicker wheel with saturation and value bars and reports the chosen color
 * through a ColorSelectedListener. In both, only the OK button calls the listener; Cancel just
 * closes.
 */
package com.milabex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;
import com.belmenix.visualizer.R;

public class DialogFactory {

	/**
	 * The percent label starts at initialValue and is rewritten on every change of the bar,
	 * whether from touch or from code.
	 */
	public static Dialog createSeekDialog(Context context, String title, String message, int initialValue, final SeekValueListener listener)
	{
		
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(message);
            LayoutInflater inflater = LayoutInflater.from(context);
            
            
            // Inflated with a null parent because the dialog, not a view group, hosts the layout.
            View layout = inflater.inflate(R.layout.seek_dialog, null);
        
            final SeekBar seek1 = (SeekBar) layout.findViewById(R.id.seekBar1);
        
            final TextView valueLabel = (TextView)layout.findViewById(R.id.current_value);
            valueLabel.setText(initialValue+"%");
            
            seek1.setProgress(initialValue);
            seek1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
                
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    valueLabel.setText(seek1.getProgress()+"%");
                }
            });
                
            
            builder.setView(layout);
            
            
            
            builder.setPositiveButton(context.getString(android.R.string.ok), 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                              Log.d("n7.DialogFactory", "seek progress: " + seek1.getProgress());
                              // The listener gets the bar's position at the moment OK is pressed,
                              // not the values seen while dragging.
                              listener.onSeekValueSet(seek1.getProgress());
                        }
            });
            
            builder.setNegativeButton(context.getString(android.R.string.cancel), 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                              // do nothing
                        }
            });
            return builder.create();
	}
	
	/**
	 * defaultColor both marks the old color in the wheel's center and sets the starting selection.
	 */
	public static Dialog createColorDialog(Context context, int defaultColor, final ColorSelectedListener listener)
	{
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.color_picker, null);
		
		final ColorPicker picker = (ColorPicker) view.findViewById(R.id.picker);
	
		ValueBar valuebar = (ValueBar) view.findViewById(R.id.valuebar);
		SaturationBar saturationbar = (SaturationBar) view.findViewById(R.id.saturationbar);
		
		// Linking the bars makes saturation and value changes feed into the picker, so getColor
		// reflects them.
		picker.addValueBar(valuebar);
		picker.addSaturationBar(saturationbar);
	
		picker.setOldCenterColor(defaultColor);
		Log.d("n7.DialogFactory", "Initial color: " + Integer.toHexString(defaultColor));
		
		picker.setColor(defaultColor);
	
		EditText hex_value = (EditText) view.findViewById(R.id.hex_value);
		// The layout's hex entry field is hidden, leaving the wheel and the two bars as the only
		// input.
		hex_value.setVisibility(View.GONE);
	
	
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
		.setTitle("Choose color")
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reports the picker's current color only when OK is pressed.
				listener.onColorSelected(picker.getColor());
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//canceled
			}
	
		});
	
        builder.setView(view);

        return builder.create();
	}
}
