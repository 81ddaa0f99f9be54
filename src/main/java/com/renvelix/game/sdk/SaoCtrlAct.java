/*
 * Shows whether the SDK debug flag is on, along with the SDK version and build-date constants and
 * the device IMEI and IMSI, plus one button that toggles the shared SaoUtil.isDebug flag. initView
 * builds the whole view tree in code, and onClick flips the flag and relabels the button, so the
 * label always names the action the next click will take.
 */
package com.renvelix.game.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvelix.game.util.SaoConstans;
import com.renvelix.game.util.SaoUtil;

public class SaoCtrlAct extends Activity implements View.OnClickListener{
	
	private Button btn ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before any content view is set, which is why it comes
		// ahead of super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setContentView(initView(),params);
		
	}

	private View initView() {
		TextView tv = new TextView(this);
		String tmpStr = SaoUtil.isDebug?"现在处于DEBUG状态…… ^ ^ !!!!!  \n":"现在不处于DEBUG状态…… - - ~~~~ \n";
		tmpStr = tmpStr+ "\n当前的SDK版本是:"+SaoConstans.SDK_VERSION;
		tmpStr = tmpStr+ "\n打包日期是:"+SaoConstans.SDK_DATE;
		
		tmpStr = tmpStr+ "\nIMEI:"+SaoUtil.getImei(this);
		tmpStr = tmpStr+ "\nIMSI:"+SaoUtil.getImsi(this);
		
		tv.setText(tmpStr);
		tv.setTextSize(18);
		tv.setTextColor(Color.rgb(0x49, 0, 0xff));
		
		btn=new Button(this);
		if(SaoUtil.isDebug)
			btn.setText("关闭DEBUG状态");
		else
			btn.setText("开启DEBUG状态");
		// onClick checks only id 10086, so a change here needs the same change there.
		btn.setId(10086);
		btn.setOnClickListener(this);

		LinearLayout ln=new LinearLayout(this);   
		ln.setOrientation(LinearLayout.VERTICAL); 
		ln.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		ln.addView(tv);
		ln.addView(btn);
		
		return ln;
	}
	
	/**
	 * Multiplies by the display density and adds 0.5 before the int cast, rounding to the nearest
	 * pixel. For example, 10 dp at density 2.25 gives 22.5 + 0.5 = 23.
	 */
	public static int dip2px(Context context,float dipValue){
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int)(dipValue * scale + 0.5f);
	}

	@Override
	public void onClick(View v) {
		// isDebug is a static field, so the toggle applies to every reader of SaoUtil.isDebug.
		// Only the button label is refreshed, not the text above it.
		if(v.getId() == 10086)
			if(SaoUtil.isDebug){
				SaoUtil.isDebug = false;
				btn.setText("开启DEBUG状态");
			}else{
				btn.setText("关闭DEBUG状态");
				SaoUtil.isDebug = true;
			}
	}

}
