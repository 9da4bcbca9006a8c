/*
 * Plays a bundled raw video resource full screen in an Activity and closes the activity when the
 * video ends. The launching intent supplies the resource name in "videoName" and whether to show a
 * skip button in "showButton". When shown, the skip button also finishes the activity; otherwise
 * it is made invisible but keeps its layout space. Playback is started again from onResume.
 */
package com.taltavik.riextensions.ui.Video;

import android.app.Activity;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

import com.taltavik.riextensions.ResourceIds;

public final class CinematicVideoView {

	public static class CinematicFullVideoView extends Activity {

		private VideoView videoView;
		String videoName;
		Boolean showButton;
		Button skipButton;
		Typeface typeface;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(ResourceIds.Layout.cinematic_videoviewactivity);

			try {
				videoName= getIntent().getExtras().getString("videoName");
				showButton=getIntent().getExtras().getBoolean("showButton");
			} catch (Exception e) {
				e.printStackTrace();
				finish();
			}

			videoView = (VideoView)findViewById(ResourceIds.Id.cinematicFullVideoView);
			skipButton = (Button)findViewById(ResourceIds.Id.skip_btn);

			if(showButton){

				//Use custom font.
				typeface = Typeface.createFromAsset(getAssets(), "donotdelete/dialog_font.ttf");
				skipButton.setTypeface(typeface);			
				
				skipButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}

				});
			}
			else{
				//Hide button.
				skipButton.setVisibility(View.INVISIBLE);
			}

			// Finishing on completion returns to the previous activity as soon as the video ends.
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

				@Override
				public void onCompletion(MediaPlayer mp) {
					finish();    	

				}

			});

			// Looks up the raw resource id by its name; getIdentifier returns 0 when no such
			// resource exists.
			int videoId = getResources().getIdentifier(videoName,"raw", getPackageName());
			Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + videoId);

			// With no media controller, no play, pause or seek controls are shown.
			videoView.setMediaController(null); 
			videoView.setVideoURI(uri);
			videoView.requestFocus();
			videoView.start();
		}
		
		public void onPause(){
			super.onPause();
		}
		
		public void onResume(){
			super.onResume();
			// Restarts playback each time the activity returns to the foreground, including right
			// after onCreate.
			videoView.start();
		}
	}

}
