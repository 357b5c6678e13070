package com.torravik.ly.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.torravik.ly.R;

public class StateImageView extends ImageView {
	
	private int stateOn = R.drawable.button_on; //On image res id
	private int stateOff = R.drawable.button_off; //Off image res id
	private boolean state = true; 
	private OnStateChangeListener listener;
	
	public StateImageView(Context context){
		super(context);
		init(null);
	}
	
	public StateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public StateImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }
    
    /**
     * A click toggles the state and fires the listener.
     */
    private void init(AttributeSet attrs) {
    	setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleState();
			}
		});
    	
    	// Applies the initial "on" image. No listener can be set yet during construction, so no
    	// callback fires.
    	setState(this.state);
    }
    
    /**
     * Sets the affected button state to the value specified without triggering the change listener
     * @param state, true=on, false=off
     */
    public void setStateNoCallback(boolean state){
		this.state = state;
		
		//Only show the image if we have two states
		if(stateOn != -1 && stateOff != -1){
			if(state){
				setImageResource(stateOn);
			}else{
				setImageResource(stateOff);
			}

		}
    }
    
    /**
     * Sets the affected image to the state and fires the listener if any
     * @param state, true=on, false=off
     */
    public void setState(boolean state){
    	// The listener fires on every call, even when the state does not change.
    	setStateNoCallback(state);
    	if(listener != null){
			listener.onStateChange(state);
		}
    }
    
    public boolean getState(){
    	return this.state;
    }
    
    /**
     * Toggle states
     */
    public void toggleState(){
    	setState(!getState());
    }
    
	
	/*
	 * State Change Listener
	 */
	public interface OnStateChangeListener{
		public void onStateChange(boolean state);
	}
	public void setOnStateChangeListener(OnStateChangeListener l){
		listener = l;
	}


}
