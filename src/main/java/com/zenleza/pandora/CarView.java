/*
 * Draws a car status panel from a JSON status object: a body image with overlays for doors, hood,
 * trunk, sensors, engine and services, plus text labels for temperatures, voltage, time, name and
 * fuel. CarView is a RelativeLayout holding a CarInnerView that paints these items onto a canvas,
 * plus three ImageViews with frame animations placed over it by margins. setStatus rebuilds the
 * inner view's item list and shows or hides the animations. onDraw then paints that list in order,
 * scaling coordinates from a 315-unit-wide design grid to pixels. The outer view takes its
 * measured size from the width and height the inner view computed.
 */
package com.zenleza.pandora;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenleza.pandora.common.Pandora;
import com.zenleza.pandora.common.RuntimeStorage;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CarView extends RelativeLayout {
	
	private CarInnerView mCarView;
	/**
	 * Animation overlays are siblings added after the inner view, so they sit above it. Each
	 * starts hidden and is shown, positioned and started only by CarInnerView.setStatus.
	 */
	private ImageView mEngineAnimatedView;
	private ImageView mActiveSecurityView;
	private ImageView mHeaterView;

	/**
	 * The inner view is added first so it fills the layout beneath the three hidden animation
	 * overlays. The attribute constructor repeats these same steps.
	 */
	public CarView(Context context) {
		super(context);
		
		mCarView = new CarInnerView(context);
		addView(mCarView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
	    mEngineAnimatedView = new ImageView(context);
	    mEngineAnimatedView.setImageResource(R.drawable.engine_animation);
	    mEngineAnimatedView.setVisibility(View.GONE);
	    addView(mEngineAnimatedView);
		
	    mActiveSecurityView = new ImageView(context);
	    mActiveSecurityView.setImageResource(R.drawable.active_security_animation);
	    mActiveSecurityView.setVisibility(View.GONE);
	    addView(mActiveSecurityView);
		
	    mHeaterView = new ImageView(context);
	    mHeaterView.setImageResource(R.drawable.heater_animation);
	    mHeaterView.setVisibility(View.GONE);
	    addView(mHeaterView);
	}

	public CarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mCarView = new CarInnerView(context);
		addView(mCarView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
	    mEngineAnimatedView = new ImageView(context);
	    mEngineAnimatedView.setImageResource(R.drawable.engine_animation);
	    mEngineAnimatedView.setVisibility(View.GONE);
	    addView(mEngineAnimatedView);
		
	    mActiveSecurityView = new ImageView(context);
	    mActiveSecurityView.setImageResource(R.drawable.active_security_animation);
	    mActiveSecurityView.setVisibility(View.GONE);
	    addView(mActiveSecurityView);
		
	    mHeaterView = new ImageView(context);
	    mHeaterView.setImageResource(R.drawable.heater_animation);
	    mHeaterView.setVisibility(View.GONE);
	    addView(mHeaterView);
	}
	
	/**
	 * Read inside setStatus to choose the name and sub name text, so it must be set before
	 * setStatus is called for it to take effect.
	 */
	public void setIsCurrentStatus(boolean isCurrent) {
		mCarView.mIsCurrentStatus = isCurrent;
	}
	
	public void setStatus(JSONObject status) {
		mCarView.setStatus(status);
	}
	
	/**
	 * Read only in onDraw, where it adds or removes the time-warning item, so a redraw is needed
	 * before the change shows.
	 */
	public void setOutdated(boolean o) {
		mCarView.mOutdated = o;
	}
	
	public boolean isOutdated() {
		return mCarView.mOutdated;
	}
	
	public JSONObject getStatus() {
		return mCarView.getStatus();
	}
	
    /**
     * super.onMeasure measures the animation children. The inner view's computed mWidth and
     * mHeight then replace the outer size, so the incoming specs do not limit the result.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        mCarView.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(mCarView.mWidth, mCarView.mHeight);
    }
    
    /**
     * mCarView is null until the constructor body assigns it, and the check covers calls made
     * before that. After construction, each invalidate also redraws the inner view.
     */
    @Override
    public void invalidate() {
    	if (mCarView != null) {
            mCarView.invalidate();
    	}
    	super.invalidate();
    }
    
	/**
	 * Holds the ordered list of image and label items built by setStatus and paints it in onDraw.
	 * List order is paint order, so later items appear over earlier ones.
	 */
	private class CarInnerView extends View {

		/**
		 * These start at 1, so measuring before any status gives a 1 by 1 view. setStatus sets the
		 * width from the body image and the height from the GSM icon.
		 */
		private int mWidth = 1;
		private int mHeight = 1;
		private Context mContext;
		private Resources mRes;
		private ArrayList<CarImageView> mImages;
		private Paint mPaint;
		private Rect mBounds;
		/**
		 * Decoded bitmaps keyed by drawable resource id. Each id is decoded once, on first draw,
		 * and reused for the view's lifetime.
		 */
		private SparseArray<Bitmap> mCarElementsArray;
	    /**
	     * Pixels per design unit: the body image's intrinsic width divided by 315. For example, a
	     * 630 px body gives 2.0.
	     */
	    private double mScale;
	    private JSONObject mStatus;
	    private boolean mIsCurrentStatus;
	    private boolean mOutdated;
	    /**
	     * The time-warning item, created once and added to or removed from mImages by onDraw
	     * according to mOutdated. It is null when its resources are absent.
	     */
	    private CarImageView mOutdatedView;
	    
		public CarInnerView(Context context) {
			super(context);

			mContext = context;
			mRes = context.getResources();
			mImages = new ArrayList<CarImageView>();
			mPaint = new Paint();
			mBounds = new Rect();
			mCarElementsArray = new SparseArray<Bitmap>();

			// addItemWithName also appends the item to mImages. setStatus clears that list, so
			// afterwards only onDraw puts this item back.
			mOutdatedView = addItemWithName("warning_time");
		}

		/**
		 * Looks up an integer array and a drawable that share the name. Only when both exist does
		 * it create an item, set x and y to the first two array values in design units, append it
		 * to mImages and return it; otherwise it returns null. Call order therefore sets paint
		 * order.
		 */
		private CarImageView addItemWithName(String name) {
			if (name != null) {
		    	int cId = mRes.getIdentifier(name, "array", mContext.getPackageName());
		    	int dId = mRes.getIdentifier(name, "drawable", mContext.getPackageName());
		    	if ((cId != 0) && (dId != 0)) {
		    		int[] coordinates = mRes.getIntArray(cId);
		    		CarImageView view = new CarImageView(dId);
		    		view.x = coordinates[0];
		    		view.y = coordinates[1];
		    		mImages.add(view);
		    		return view;
		    	}
		    }
			return null;
		}
		
		public JSONObject getStatus() {
			return mStatus;
		}
		
		/**
		 * Rebuilds the whole item list from the status and repositions the overlays. Most keys are
		 * read with getInt, which throws JSONException when a key is missing or not a number. The
		 * outer catch then ends the build, keeping only the items added so far.
		 */
		public void setStatus(JSONObject status) {
			mStatus = status;
			mImages.clear();

		    // All three animations are stopped and hidden first, so each call starts with no
		    // overlays. The branches below restart only those the new status needs.
		    AnimationDrawable engineAnimation = (AnimationDrawable)mEngineAnimatedView.getDrawable();
		    engineAnimation.stop();
		    mEngineAnimatedView.setVisibility(View.GONE);

		    AnimationDrawable securityAnimation = (AnimationDrawable)mActiveSecurityView.getDrawable();
		    securityAnimation.stop();
		    mActiveSecurityView.setVisibility(View.GONE);

		    AnimationDrawable heaterAnimation = (AnimationDrawable)mHeaterView.getDrawable();
		    heaterAnimation.stop();
		    mHeaterView.setVisibility(View.GONE);
			
			try {

				// Missing or non-integer status codes become 0. With main_status 3, sub_status
				// picks the one part drawn with its alarm image instead of its normal state; for
				// example, 3 and 16 give hood_alarm.
				int main_status = 0;
				try {
					main_status = status.getInt("main_status");
				} catch (Exception e) {
				}
				
				int sub_status = 0;
				try {
					sub_status = status.getInt("sub_status");
				} catch (Exception e) {
				}

				int my_width = 0;
				// The body is added first so it is painted beneath everything. Its intrinsic pixel
				// width sets both the view width and the scale.
				CarImageView baseImage = addItemWithName("body");
				my_width = baseImage.getWidth();
				mWidth = my_width;

				// Design coordinates assume a 315-unit-wide body. For example, a 630 px body gives
				// mScale 2.0, and a point at x 100 draws at 200 px.
				mScale = my_width / 315f;

				boolean hoodOpen = false;
				if (status.getInt("b_hood") == 1) {
					hoodOpen = true;
				}
				// The hood alarm also counts as an open hood, so later hood-dependent images use
				// their hood-open variants.
				if ((main_status == 3) && (sub_status == 16)) {
					addItemWithName("hood_alarm");
					hoodOpen = true;
				} else if (hoodOpen) {
					addItemWithName("hood_open");
				}
				boolean trunkOpen = false;
				if (status.getInt("b_trunk") == 1) {
					trunkOpen = true;
				}
				if ((main_status == 3) && (sub_status == 11)) {
					addItemWithName("trunk_alarm");
				} else if (trunkOpen) {
					addItemWithName("trunk_open");
				}

				// With engine_cond 1, an open hood puts a static engine image straight into the
				// list, while a closed hood shows the animated overlay instead. The immobiliser
				// branch and the main_status 4, 5 and 6 branches further down can replace either
				// one.
				CarImageView engineInColorHood = null;
				if (status.getInt("engine_cond") == 1) {
					if (hoodOpen) {
						engineInColorHood = new CarImageView(R.drawable.engine_in_color_hood);
						engineInColorHood.x = (int)(315 * Pandora.OFFSET_SCALE);
						// In design units, x is (int) 5.91 = 5 and y is (int) 63.98 = 63. onDraw
						// scales them and adds the 38-unit offset, which the animated engine
						// overlay's margins below carry as my_width * 0.11875, so both land in
						// about the same place.
						engineInColorHood.y = (int)(315 * 0.203125);
						mImages.add(engineInColorHood);
						engineInColorHood.setResourceId(R.drawable.engine_in_color_hood);
					} else {
				        // The overlay's margins are in pixels derived from the body width rather
				        // than from mScale, matching where the static engine image would be drawn.
				        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mEngineAnimatedView.getLayoutParams());
				        params.leftMargin = (int)(my_width * Pandora.OFFSET_SCALE);
				        params.topMargin = (int)(my_width * 0.203125 + my_width * Pandora.Y_OFFSET_SCALE);
				        mEngineAnimatedView.setLayoutParams(params);
				        mEngineAnimatedView.setVisibility(View.VISIBLE);
				        engineAnimation.start();
					}
				}

				try {
					// The image is added before the key is read. This inner catch keeps a missing
					// b_autoStart from ending the build, in which case the icon stays at full
					// alpha.
					CarImageView autoStartImage = addItemWithName("autostart_on");
					if (status.getInt("b_autoStart") != 1)
						autoStartImage.alpha = Pandora.DISABLED_ALPHA;
				} catch (Exception e) {
				}
				
				// brake
				if ((main_status == 3) && (sub_status == 6)) {
					addItemWithName("brake_alarm");
				} else if (status.getInt("b_brakes") == 1) {
					addItemWithName("brake_on");
				}
				
				// call
				CarImageView call = addItemWithName("call");
				if (status.getInt("b_call") != 1) {
					// Service icons like this one are always added and only dimmed with
					// DISABLED_ALPHA when their flag is not 1; gps, sms, vebasto and tracking
					// follow the same rule.
					call.alpha = Pandora.DISABLED_ALPHA;
				}

				// door_back_left
				if ((main_status == 3) && (sub_status == 14)) {
					addItemWithName("door_3_alarm");
				} else if (status.getInt("b_door_back_left") == 1){
					addItemWithName("door_3_open");
				} else {
					addItemWithName("door_3_close");
				}
				// door_back_right
				if ((main_status == 3) && (sub_status == 15)) {
					addItemWithName("door_4_alarm");
				} else if (status.getInt("b_door_back_right") == 1) {
					addItemWithName("door_4_open");
				} else {
					addItemWithName("door_4_close");
				}
				
				// Each door shows exactly one of its alarm, open or closed images, and the alarm
				// code takes precedence over the door flag.
				if ((main_status == 3) && (sub_status == 12)) {
					addItemWithName("door_1_alarm");
				} else if (status.getInt("b_door_front_left") == 1) {
					addItemWithName("door_1_open");
				} else {
					addItemWithName("door_1_close");
				}
				
				if ((main_status == 3) && (sub_status == 13)) {
					addItemWithName("door_2_alarm");
				} else if (status.getInt("b_door_front_right") == 1){
					addItemWithName("door_2_open");
				} else {
					addItemWithName("door_2_close");
				}
				
				if ((main_status == 3) && (sub_status == 2)) {
					// Sensor zones add an image only for their alarm code or a set flag. With
					// neither, nothing is drawn for that zone.
					addItemWithName("ext_sens_pre_alarm");
				} else if (status.getInt("b_ext_sensor_alert_zone") == 1) {
					addItemWithName("ext_sens_pre_alarm_off");
				}
				
				if ((main_status == 3) && (sub_status == 3)) {
					addItemWithName("ext_sens_alarm");
				} else if (status.getInt("b_ext_sensor_main_zone") == 1){
					addItemWithName("ext_sens_alarm_off");
				}
				
				CarImageView gpsOn = addItemWithName("gps_on");
				if (status.getInt("b_gps") != 1) {
					gpsOn.alpha = Pandora.DISABLED_ALPHA;
				}
				
				CarImageView gsmOn = null;
				if ((main_status == 11) && (sub_status == 1)) {
					// The no-GSM status replaces the GSM icon and skips reading b_gsm. Either way,
					// gsmOn later sets the view height.
					gsmOn = addItemWithName("no_gsm");
				} else {
					gsmOn = addItemWithName("gsm_on");
					if (status.getInt("b_gsm") != 1)
						gsmOn.alpha = Pandora.DISABLED_ALPHA;
				}
				
				if ((main_status == 3) && (sub_status == 7)) {
					addItemWithName("parking_alarm");
				} else if (status.getInt("b_handbrake") == 1){
					addItemWithName("parking_on");
				}
				
				if ((main_status == 3) && (sub_status == 8)) {
					addItemWithName("angle_sens");
				}
				if ((main_status == 3) && (sub_status == 9)) {
					addItemWithName("moving_sens");
				}
				
				int b_hands_free = status.getInt("b_handsfree");
				// 0 gives a dimmed hands_free_3, 1 gives hands_free_2, 2 gives hands_free_1 and 3
				// gives hands_free_3 at full alpha. Any other value adds no image.
				if (b_hands_free == 0) {
					CarImageView handsFree = addItemWithName("hands_free_3");
					handsFree.alpha = Pandora.DISABLED_ALPHA;
				} else if (b_hands_free == 1) {
					addItemWithName("hands_free_2");
				} else if (b_hands_free == 2) {
					addItemWithName("hands_free_1");
				} else if (b_hands_free == 3) {
					addItemWithName("hands_free_3");
				}
				
				if ((main_status == 3) && (sub_status == 10)) {
					addItemWithName("engine_alarm");
				} else if (status.getInt("b_ignition") == 1) {
					addItemWithName("engine_on");
				}
				
				if (status.getInt("b_immo") == 1) {
					// An active immobiliser draws the hood-matching static engine image plus a
					// warning. It also hides the animation even if engine_cond started it above.
					if (hoodOpen) {
						addItemWithName("engine_in_color_hood");
					} else {
						addItemWithName("engine_hood");
					}
					addItemWithName("warning_immo");
					engineAnimation.stop();
					mEngineAnimatedView.setVisibility(View.GONE);
				}
				
				if (status.getInt("b_light") == 1){
					addItemWithName("light1");
					addItemWithName("light2");
				}
				
				if (status.getInt("b_locked") == 1) {
					addItemWithName("lock");
				}

				if ((main_status == 3) && (sub_status == 4)) {
					addItemWithName("shock_pre_alarm");
				} else if (status.getInt("b_sensor_main_zone") == 1) {
					addItemWithName("shock_alarm_off");
				}
				
				if ((main_status == 3) && (sub_status == 5)) {
					addItemWithName("shock_alarm");
				} else if (status.getInt("b_sensor_alert_zone") == 1) {
					addItemWithName("shock_pre_alarm_off");
				}
				
				CarImageView smsOn = addItemWithName("sms");
				if (status.getInt("b_sms") != 1) {
					smsOn.alpha = Pandora.DISABLED_ALPHA;
				}

				boolean sound1 = false;
				if (status.getInt("b_sound1") == 1) {
					sound1 = true;
				}
				boolean sound2 = false;
				if (status.getInt("b_sound2") == 1) {
					sound2 = true;
				}
				
				// Siren trace: neither flag gives a dimmed sieren_3 and both flags give sieren_3.
				// Only b_sound1 gives sieren_2, and only b_sound2 gives sieren_3.
				if (!sound1 && !sound2) {
					CarImageView sieren = addItemWithName("sieren_3");
					sieren.alpha = Pandora.DISABLED_ALPHA;
				} else if (sound1 && sound2){
					addItemWithName("sieren_3");
				} else {
					if (!sound1) {
						addItemWithName("sieren_3");
					}
					if (!sound2) {
						addItemWithName("sieren_2");
					}
				}
				
				CarImageView vebastoOn = addItemWithName("vebasto");
				if (status.getInt("b_temp") != 1) {
					vebastoOn.alpha = Pandora.DISABLED_ALPHA;
				}

				CarImageView trackingOn = addItemWithName("tracking_on");
				if (status.getInt("b_tracking") != 1) {
					trackingOn.alpha = Pandora.DISABLED_ALPHA;
				}
				
				if (status.getInt("b_unlocked") == 1) {
					addItemWithName("unlock");
				}

				// For main_status 4 with sub_status 1 to 6, the animated engine is shown whatever
				// the hood state, and the static open-hood engine item is dropped so the two do
				// not overlap.
				if ((main_status == 4) && (sub_status >= 1) && (sub_status <= 6)) {
			        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mEngineAnimatedView.getLayoutParams());
			        params.leftMargin = (int)(my_width * Pandora.OFFSET_SCALE);
			        params.topMargin = (int)(my_width * 0.203125 + my_width * Pandora.Y_OFFSET_SCALE);
			        mEngineAnimatedView.setLayoutParams(params);
			        mEngineAnimatedView.setVisibility(View.VISIBLE);
			        engineAnimation.start();
					if (engineInColorHood != null) {
						mImages.remove(engineInColorHood);
						engineInColorHood = null;
					}
				}

				// For main_status 5 with sub_status 1 to 6 the reverse applies: the static engine
				// item from engine_cond is removed, the hood-matching engine image is added from
				// resources, and the animation is hidden.
				if ((main_status == 5) && (sub_status >= 1) && (sub_status <= 6)) {
					if (engineInColorHood != null) {
						mImages.remove(engineInColorHood);
						engineInColorHood = null;
					}
					if (hoodOpen) {
						addItemWithName("engine_in_color_hood");
					} else {
						addItemWithName("engine_hood");
					}
					engineAnimation.stop();
					mEngineAnimatedView.setVisibility(View.GONE);
				}
				
				// main_status 6 with sub_status 1 to 3 behaves like an active immobiliser,
				// including the warning.
				if ((main_status == 6) && (sub_status >= 1) && (sub_status <= 3)) {
					if (engineInColorHood != null) {
						mImages.remove(engineInColorHood);
					}
					if (hoodOpen) {
						addItemWithName("engine_in_color_hood");
					} else {
						addItemWithName("engine_hood");
					}
					addItemWithName("warning_immo");
					engineAnimation.stop();
					mEngineAnimatedView.setVisibility(View.GONE);
				}

/********************************************************************************/
				CarImageView tempSens = addItemWithName("temp_sens");
				// A value of -128 shows "--°C"; any other value prints as an integer, so 21 gives
				// "21°C". The label has no coordinates of its own; onDraw places it right of its
				// icon.
				int temp = status.getInt("cabin_temp");
				String tempString = "";
				if (temp == -128) {
					tempString = "--°C";
				} else {
					tempString = String.format(Locale.US, "%1$d°C", temp);
				}
				CarLabelView tempSensTxt = new CarLabelView(tempString);
				tempSensTxt.relativePosition = CarLabelView.RELATIVE_POSITION_RIGHT;
				tempSensTxt.parent = tempSens;
				mImages.add(tempSensTxt);

				// The engine temperature icon changes with the hood state, and its label follows
				// whichever icon was chosen.
				CarImageView tempSensHood = null;
				if (hoodOpen) {
					tempSensHood = addItemWithName("temp_sens_hood_color");
				} else {
					tempSensHood = addItemWithName("temp_sens_hood");
				}
				
				temp = status.getInt("engine_temp");
				if (temp == -128) {
					tempString = "--°C";
				} else {
					tempString = String.format(Locale.US, "%1$d°C", temp);
				}
				CarLabelView tempSensHoodTxt = new CarLabelView(tempString);
				tempSensHoodTxt.relativePosition = CarLabelView.RELATIVE_POSITION_RIGHT;
				tempSensHoodTxt.parent = tempSensHood;
				mImages.add(tempSensHoodTxt);

				CarImageView tempSensOut = addItemWithName("temp_sens_out");
				temp = status.getInt("out_temp");
				if (temp == -128) {
					tempString = "--°C";
				} else {
					tempString = String.format(Locale.US, "%1$d°C", temp);
				}
				CarLabelView tempSensOutTxt = new CarLabelView(tempString);
				tempSensOutTxt.relativePosition = CarLabelView.RELATIVE_POSITION_RIGHT;
				tempSensOutTxt.parent = tempSensOut;
				mImages.add(tempSensOutTxt);
/********************************************************************************/

				CarImageView accum = null;
				// The battery icon has three variants, and the alarm code wins over the hood
				// state.
				if ((main_status == 3) && (sub_status == 1)) {
					accum = addItemWithName("accum_alarm");
				} else if (hoodOpen) {
					accum = addItemWithName("accum_hood_color");
				} else {
					accum = addItemWithName("accum");
				}
				double voltage = status.getDouble("voltage");
				// NumberFormat uses the default locale, so the decimal separator varies. With
				// exactly one fraction digit, 12.46 prints as "12.5v".
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMinimumFractionDigits(1);
				nf.setMaximumFractionDigits(1);
				CarLabelView accumTxt = new CarLabelView(nf.format(voltage) + "v");
				accumTxt.relativePosition = CarLabelView.RELATIVE_POSITION_TOP;
				accumTxt.parent = accum;
				mImages.add(accumTxt);

				// The value is in seconds and is converted to milliseconds. Time and date are
				// formatted in UTC, so 3600 gives "01:00", and the date line uses Russian month
				// names.
				long cDate = status.getLong("date");
				cDate *= 1000;
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date dateTime = new Date(cDate);
				String timeString = sdf.format(dateTime);
				CarLabelView timeTxt = new CarLabelView(timeString);
				// With addYOffset false, header labels stay at the top instead of being shifted
				// down by the 38-unit offset onDraw adds to other items.
				timeTxt.addYOffset = false;
				timeTxt.textSize = 24;
				timeTxt.x = 5;
				timeTxt.y = 5;
				mImages.add(timeTxt);
				
				sdf = new SimpleDateFormat("dd MMMM", new Locale("ru"));
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				timeString = sdf.format(dateTime);
				CarLabelView dateTxt = new CarLabelView(timeString);
				dateTxt.addYOffset = false;
				dateTxt.textSize = 11;
				dateTxt.parent = timeTxt;
				dateTxt.relativePosition = CarLabelView.RELATIVE_POSITION_BOTTOM;
				// marginTop is added in pixels by onDraw and is not scaled.
				dateTxt.marginTop = 10;
				mImages.add(dateTxt);
				
				if ((main_status == 7) && (sub_status == 0)) {
					addItemWithName("valet");
				}
				
				if ((main_status == 8) && (sub_status >= 1) && (sub_status <= 6)) {
					addItemWithName("setup");
				}

				CarImageView warning2 = null;
				// warning_2 is added for main_status 10 or 12 with sub_status 0, and at most once.
				if ((main_status == 10) && (sub_status == 0)) {
					warning2 = addItemWithName("warning_2");
				}
				if ((warning2 == null) && (main_status == 12) && (sub_status == 0)) {
					addItemWithName("warning_2");
				}

				boolean isAlarm = false; 
				try {
					if (status.getInt("alarm") == 1) {
						isAlarm = true;
					} else {
						isAlarm = false;
					}
				} catch (JSONException e) {
					
				}

				// A missing name falls back to a string resource for the current-status view, and
				// otherwise to a single space.
				String name = "";
				try {
					name = status.getString("name");
				} catch (JSONException e) {
					if (mIsCurrentStatus) {
						name = getResources().getString(R.string.carview_current_state);
					} else {
						name = " ";
					}
				}
				CarLabelView nameTxt = new CarLabelView(name);
				// The name is red when the alarm flag is 1 and blue otherwise; a missing alarm key
				// counts as no alarm.
				if (isAlarm) {
					nameTxt.color = Color.rgb(255, 0, 0);
				} else {
					nameTxt.color = Color.rgb(0, 152, 219);
				}
				nameTxt.textSize = 12;
				nameTxt.x = 80;
				nameTxt.y = timeTxt.y;
				nameTxt.addYOffset = false;
				mImages.add(nameTxt);

				String subName = "";
				// The current-status view shows the stored balance text. Otherwise sub_name is cut
				// to 30 characters plus "...", so a 35-character sub name shows its first 30
				// characters followed by the dots.
				if (mIsCurrentStatus) {
					try {
						subName = RuntimeStorage.balance;
					} catch (Exception e) {
						subName = " ";
					}
				} else {
					try {
						subName = status.getString("sub_name");
						if ((subName != null) && (subName.length() > 30)) {
							subName = subName.substring(0, 30) + "...";
						}
					} catch (Exception e) {
						subName = " ";
					}
				}
				CarLabelView subNameTxt = new CarLabelView(subName);
				subNameTxt.bold = false;
				subNameTxt.addYOffset = false;
				subNameTxt.textSize = 12;
				subNameTxt.x = nameTxt.x;
				// The sub name sits directly under the name, by the name's text height in design
				// units.
				subNameTxt.y = nameTxt.y + (int)(nameTxt.getHeight() / mScale);
				mImages.add(subNameTxt);
				
				if ((main_status == 2) && (sub_status == 5)) {
					addItemWithName("warning_unlock");
				}
				
				// The FUEL header sits at design x 280. Its value label goes below it, with its
				// right edge aligned to the header's right edge.
				CarLabelView fuelLabel = new CarLabelView("FUEL");
				fuelLabel.color = Color.rgb(111, 111, 111);
				fuelLabel.addYOffset = false;
				fuelLabel.x = 280;
				fuelLabel.y = 5;
				mImages.add(fuelLabel);

				int fuel = status.getInt("fuel");
				String fuelString = "";
				// A fuel value of 255 shows "--%". Otherwise, for example, 57 prints "57%", where
				// %% yields the literal percent sign.
				if (fuel == 255) {
					fuelString = "--%";
				} else {
					fuelString = String.format(Locale.US, "%1$d%%", fuel);
				}
				CarLabelView fuelTxt = new CarLabelView(fuelString);
				fuelTxt.addYOffset = false;
				fuelTxt.relativePosition = CarLabelView.RELATIVE_POSITION_BOTTOM;
				fuelTxt.parent = fuelLabel;
				mImages.add(fuelTxt);
				
				// The height reaches the bottom of the GSM icon: its scaled y, plus its pixel
				// height, plus the 38-unit offset onDraw adds. With mScale 2.0, y 300 and a 40 px
				// icon, this gives 600 + 40 + 76 = 716.
				mHeight = (int) (gsmOn.y * mScale) + gsmOn.getHeight() + (int)(38 * mScale);

				// The heater overlay sits at fixed fractions of the body width; a 630 px body
				// gives a left margin of 18 px.
				if (status.getInt("b_heater") == 1) {
			        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mHeaterView.getLayoutParams());
			        params.leftMargin = (int)(0.03f * my_width);
			        params.topMargin = (int)(my_width * 0.08 + my_width * Pandora.Y_OFFSET_SCALE);
			        mHeaterView.setLayoutParams(params);
			        mHeaterView.setVisibility(View.VISIBLE);
			        heaterAnimation.start();
				}

				// The security animation shows only when locked and active_secure is 1 or 2. Its
				// left margin is 0.62 of the width, giving 390 px for a 630 px body.
				if (status.getInt("b_locked") == 1) {
					int activeSecure = status.getInt("active_secure");
					if ((activeSecure == 1) || (activeSecure == 2)) {
				        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mActiveSecurityView.getLayoutParams());
				        params.leftMargin = (int)(0.62f * my_width);
				        params.topMargin = (int)(my_width * 0.203125 + my_width * Pandora.Y_OFFSET_SCALE);
				        mActiveSecurityView.setLayoutParams(params);
				        mActiveSecurityView.setVisibility(View.VISIBLE);
				        securityAnimation.start();
					}
				}
				
			} catch (JSONException e) {

			}
			
	        // Records the new size at once, and onMeasure reports the same values on the next
	        // measure pass.
	        setMeasuredDimension(mWidth, mHeight);
		}

		
	    /**
	     * Ignores the incoming specs and reports the size computed by setStatus.
	     */
	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        setMeasuredDimension(mWidth, mHeight);
	    }
		
		/**
		 * Paints mImages in list order. Items with addYOffset shift down by 38 design units, which
		 * is 76 px at mScale 2.0. Plain images draw their cached bitmap at scaled design
		 * coordinates with their alpha, and labels are laid out from their text bounds.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// The outdated warning is synced here rather than in setStatus, so a change to
			// mOutdated takes effect at the next draw. The contains check stops the item being
			// added twice.
			if (mOutdated) {
				if (!mImages.contains(mOutdatedView)) {
					mImages.add(mOutdatedView);
				}
			} else {
				mImages.remove(mOutdatedView);
			}
			
			for (CarImageView image : mImages) {
				int yOffset = 0;
				if (image.addYOffset) {
					yOffset = (int) (38 * mScale);
				}

				// An exact class match picks plain images. CarLabelView is a subclass, so it fails
				// the match and takes the text branch.
				if (image.getClass().equals(CarImageView.class)) {
					int x = (int) (image.x * mScale);
					int y = (int) (image.y * mScale);
						
					mPaint.setAlpha(image.alpha);
					Bitmap bm = mCarElementsArray.get(image.mResId, null);
					
					// Each resource id is decoded only on first use and afterwards served from
					// mCarElementsArray.
					if (bm == null) {
						bm = BitmapFactory.decodeResource(mRes, image.mResId);
						mCarElementsArray.append(image.mResId, bm);
					}
					canvas.drawBitmap(bm, x, y + yOffset, mPaint);
				} else {
					try {
						CarLabelView label = (CarLabelView)image;
						
						CarImageView parent = label.parent;
						int relativePos = label.relativePosition;
											
						mPaint.setColor(label.color);
						mPaint.setTextSize((int)(label.textSize * mScale));
						mPaint.setFakeBoldText(label.bold);
						mPaint.setAntiAlias(true);
						mPaint.setTextAlign(Paint.Align.LEFT);
						// drawText positions text by its baseline, so free labels add the bounds
						// height to put their top at the design y.
						mPaint.getTextBounds(label.text, 0, label.text.length(), mBounds);
	
						int curX = 0;
						int curY = 0;
						if (parent == null) {
							curX = (int) (label.x * mScale);
							curY = (int) (label.y * mScale) + mBounds.height();
	
						} else {
							// Parent-relative placements are in pixels. RIGHT starts 3 px past the
							// parent's right edge with the text centred vertically. TOP centres
							// the text horizontally, with the baseline half a text height above
							// the parent. BOTTOM aligns right edges, with the baseline one text
							// height below the parent. Any other value leaves the label at 0, 0.
							if (relativePos == CarLabelView.RELATIVE_POSITION_RIGHT) {
								curX = (int) (parent.x * mScale) + parent.getWidth() + 3;
								curY = (int) (parent.y * mScale) + parent.getHeight()/2 + mBounds.height()/2;
							} else if (relativePos == CarLabelView.RELATIVE_POSITION_TOP) {
								curX = (int) (parent.x * mScale) + (parent.getWidth() - mBounds.width())/2;
								curY = (int) (parent.y * mScale) - mBounds.height()/2;
							} else if (relativePos == CarLabelView.RELATIVE_POSITION_BOTTOM) {
								curX = (int) (parent.x * mScale) + (parent.getWidth() - mBounds.width());
								curY = (int) (parent.y * mScale) + parent.getHeight() + mBounds.height();
							}
						}
						
						canvas.drawText(label.text, curX, curY + yOffset + label.marginTop, mPaint);
					} catch (Exception e) {
						
					}
				}
			}
		}
		
		/**
		 * A drawable item. x and y are design units that onDraw scales, while getWidth and
		 * getHeight return the drawable's intrinsic pixel size, unscaled. Labels reuse this class
		 * through the text constructor.
		 */
		private class CarImageView {
			
			protected int mResId;
			public int x, y;
			public int alpha = 255;
			public String text = null;
			public boolean addYOffset = true;
			
			public CarImageView(int resId) {
				mResId = resId;
			}
			
			public CarImageView(String text) {
				this.text = text;
			}
			
			/**
			 * Loads the drawable on every call. The result is already in pixels and must not be
			 * multiplied by mScale.
			 */
			public int getWidth() {
				Drawable d = mRes.getDrawable(mResId);
				return d.getIntrinsicWidth();
			}
			
			public int getHeight() {
				Drawable d = mRes.getDrawable(mResId);
				return d.getIntrinsicHeight();
			}
			
			public void setResourceId(int resId) {
				mResId = resId;
			}
		};
		
		/**
		 * A text item. Its x and y are used only when it has no parent, and textSize is in design
		 * units. The RELATIVE_POSITION constants select placement against the parent in onDraw.
		 */
		private final class CarLabelView extends CarImageView {
			
			private static final int RELATIVE_POSITION_RIGHT = 4;
			private static final int RELATIVE_POSITION_TOP = 1;
			private static final int RELATIVE_POSITION_BOTTOM = 3;

			private CarImageView parent;
			private int relativePosition;
			private int textSize = 14;
			private boolean bold = true;
			private int color = Color.BLACK;
			public int marginTop = 0;
			
			public CarLabelView(String text) {
				super(text);
			}
			
			/**
			 * Measures with the same paint settings onDraw uses, so the width matches the drawn
			 * text in pixels.
			 */
			@Override
			public int getWidth() {
				Paint paint = new Paint();
				paint.setColor(color);
				paint.setTextSize((int)(textSize * mScale));
				paint.setFakeBoldText(bold);
				paint.setAntiAlias(true);
				paint.setTextAlign(Paint.Align.LEFT);
				Rect bounds = new Rect();
				paint.getTextBounds(text, 0, text.length(), bounds);
				
				return bounds.width();
			}

			/**
			 * Measures as bold black whatever the label's bold flag is. subNameTxt's y uses this
			 * height of the name label, converted back to design units.
			 */
			@Override
			public int getHeight() {
				Paint paint = new Paint();
				paint.setColor(Color.BLACK);
				paint.setTextSize((int)(textSize * mScale));
				paint.setFakeBoldText(true);
				paint.setAntiAlias(true);
				paint.setTextAlign(Paint.Align.LEFT);
				Rect bounds = new Rect();
				paint.getTextBounds(text, 0, text.length(), bounds);

				return bounds.height();
			}
		};
	}
	
}
