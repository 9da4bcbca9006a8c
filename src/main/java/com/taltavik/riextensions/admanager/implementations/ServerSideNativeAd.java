/*
 * Provides a server-side native ad as an AdBanner. handleResponse posts its own request, with the
 * network name, to a fixed endpoint. It parses the nativeAd JSON from the reply, which holds a
 * title, a call to action, image and icon URLs, an action URL, an optional ad-choice icon and
 * link, and optional beacon arrays. It then starts a thread that downloads the icon and image
 * files and passes them to AdManager.listener, and it builds the view tree. placeAt sizes the
 * container, can move the call to action into a standalone button, and attaches or detaches the
 * root on ExtensionManager.gameObject. setBounds positions the views and onShow removes them. The
 * click handlers open the action URL, fire the click beacons once, and release the native load
 * state.
 */
package com.taltavik.riextensions.admanager.implementations;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.ResourceIds;
import com.taltavik.riextensions.admanager.AdBanner;
import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.admanager.promo.PromoAnimationManager;
import com.taltavik.riextensions.utilities.ConfigStore;
import com.taltavik.riextensions.utilities.Logger;
import com.taltavik.riextensions.utilities.NetworkUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerSideNativeAd extends AdBanner {

    /**
     * Static, so it is shared by every instance. Each handled click sets it, and the end of each
     * handleResponse clears it.
     */
    public static boolean adClicked = false;
    /**
     * Static, so each load's background thread overwrites the files from the previous load. Both
     * paths are fixed.
     */
    static File iconFile = null;
    static File imageFile = null;
    private RelativeLayout adRoot;
    private RelativeLayout adContainer;
    private Button ctaButton;
    /**
     * Stays empty until a response carries both adChoiceIcon and adChoiceLink. A later response
     * without them keeps the old link.
     */
    String adChoiceLink = "";

    public String impressionBeacons[] = null;
    public String clickBeacons[] = null;

    private boolean isLoaded = false;

    boolean clickBeaconsFired = false;

    /**
     * Sized once, from the screen size at construction. setBounds applies it to the root.
     */
    private final RelativeLayout.LayoutParams fullScreenParams = new RelativeLayout.LayoutParams(NetworkUtils.getScreenWidth(), NetworkUtils.getScreenHeight());

    /**
     * In this file it is called from the download thread, so onNativeAdReady runs off the UI
     * thread.
     */
    public static void notifyListener(ConfigStore adData) {
        //Notifying main listener, if not null.
        if (AdManager.listener != null) {
            Logger.log("called native ad listener by serverside");
            AdManager.listener.onNativeAdReady(adData);
        }
    }

    /**
     * Releases the native load state only when a listener is registered.
     */
    public static void onReturnFromAd() {
        log("calling on return from native ads Serverside ");
        if (AdManager.listener != null) {
            log("on Return from native ads called by ServerSide");
            AdManager.releaseNativeLoadState();
        }
    }

    private static void log(String data) {
        Logger.log("<<ServerSideNativeAd>> " + data);
    }

    //-------------------------------------------------------------Methods overridden from super class __   AdBanner-----------------------------

    @Override
    public final void load() {

    }

    @Override
    public final boolean handleResponse(String response, String adName) throws JSONException {
        ConfigStore requestParams = NetworkUtils.createConfigStore(false);
        requestParams.put("networkName", adName);
        // The response parameter is overwritten with this POST's reply, so the value passed in is
        // never read. adName is sent as networkName.
        response = NetworkUtils.sendRequest("https://adserver.example/adManager/serverside/nativeAd/nativeAd.php", NetworkUtils.encodeParams(requestParams), "POST");

        // With no reply, the method returns false and builds no views.
        if (response == null) {
            return false;
        }
        JSONObject mainJsonRoot = new JSONObject(response);
        // getJSONObject and getString throw JSONException when a key is missing, and the exception
        // leaves the method. All five fields are therefore required.
        JSONObject nativeAdJson = mainJsonRoot.getJSONObject("nativeAd");
        final String iconUrl = nativeAdJson.getString("iconUrl");
        final String imageUrl = nativeAdJson.getString("imageUrl");
        final String title = nativeAdJson.getString("title");
        final String callToAction = nativeAdJson.getString("callToAction");
        final String actionUrl = nativeAdJson.getString("actionUrl");

        String adChoiceIconUrl = "";

        // Both keys must be present. If only one is there, neither is read.
        if (nativeAdJson.has("adChoiceIcon") && nativeAdJson.has("adChoiceLink")) {
            adChoiceIconUrl = nativeAdJson.getString("adChoiceIcon");
            adChoiceLink = nativeAdJson.getString("adChoiceLink");
        }


        //Parsing impression and click beacon arrays

        JSONArray impressionBeaconArray = null;
        JSONArray clickBeaconArray = null;
        // Beacon arrays are optional. A wrong type is logged and the array stays null. A null
        // array clears the matching field.
        try {
            impressionBeaconArray = (nativeAdJson.has("impressionBeacons") ? nativeAdJson.getJSONArray("impressionBeacons") : null);
            clickBeaconArray = (nativeAdJson.has("clickBeacons") ? nativeAdJson.getJSONArray("clickBeacons") : null);
        } catch (Exception e) {
            e.printStackTrace();
            log("Response does not contains Beacon array !!!");
        }
        parseImpressionBeacons(impressionBeaconArray);
        parseClickBeacons(clickBeaconArray);
        // Resetting the flag here lets the new ad's click beacons fire once.
        clickBeaconsFired = false;


        final ConfigStore adData = new ConfigStore();
        // The thread fills adData with the two downloaded files and the ad itself, then notifies
        // the listener. handleResponse does not wait for it.
        new Thread(new Runnable() {
            @Override
            public final void run() {

                // The File is created from the fixed path whether or not the download succeeds.
                iconFile = new File(PromoAnimationManager.getDirectoryPath("serverNativeAd") + "/icon.png");
                NetworkUtils.downloadFile(iconUrl, PromoAnimationManager.getDirectoryPath("serverNativeAd") + "/icon.png");
                adData.put("icon", iconFile);

                imageFile = new File(PromoAnimationManager.getDirectoryPath("serverNativeAd") + "/image.png");
                NetworkUtils.downloadFile(imageUrl, PromoAnimationManager.getDirectoryPath("serverNativeAd") + "/image.png");
                adData.put("image", imageFile);


                //notify to native ad handler listener
                adData.put("AdClass", ServerSideNativeAd.this);
                notifyListener(adData);

            }
        }).start();
        // The main image is downloaded a second time, as a bitmap, on the current thread,
        // separately from the file download.
        Bitmap imageBitmap = NetworkUtils.downloadBitmap(imageUrl);
        Bitmap adChoiceIconBitmap = null;
        if (adChoiceIconUrl != null) {
            adChoiceIconBitmap = NetworkUtils.downloadBitmap(adChoiceIconUrl);

        }


        LayoutInflater inflater = LayoutInflater.from(ExtensionManager.activity);

        adRoot = new RelativeLayout(ExtensionManager.activity);
        // Inflating with a null parent applies none of the root's layout params. setBounds later
        // gives it fullScreenParams.
        adRoot = (RelativeLayout) inflater.inflate(ResourceIds.Layout.serverside_adview_final, null);
        adContainer = (RelativeLayout) (adRoot).findViewById(ResourceIds.Id.serverside_ad_container);

        // attachToRoot is false, so the view is created with adContainer's layout params and then
        // added explicitly.
        RelativeLayout adview = (RelativeLayout) inflater.inflate(ResourceIds.Layout.adview_serverside, adContainer, false);
        adContainer.addView(adview);

        ctaButton = new Button(ExtensionManager.activity);
        // A standalone copy of the call to action, separate from the one inside the layout.
        // placeAt can show it in place of the inline button, and it replaces the red background
        // with a transparent one.
        ctaButton = (Button) Button.inflate(ExtensionManager.activity, ResourceIds.Layout.layout_button, null);
        ctaButton.setBackground(new ColorDrawable(Color.RED));
        ctaButton.setText(callToAction);

        TextView adTitle = (TextView) adview.findViewById(ResourceIds.Id.server_ad_title);
        ImageView adImage = (ImageView) adview.findViewById(ResourceIds.Id.server_ad_image);
        Button ctaView = (Button) adview.findViewById(ResourceIds.Id.server_ad_call_to_action);
        ImageView adIcon = (ImageView) adview.findViewById(ResourceIds.Id.server_ad_icon);
        TextView adText = (TextView) adview.findViewById(ResourceIds.Id.server_ad_text);

        Button ctaViewHoverButton = ctaButton;
        // The inline button, the standalone button and the image all share one behavior: open
        // actionUrl, fire the click beacons on the first click, set adClicked, and release the
        // native load state.
        ctaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {

                NetworkUtils.openInBrowser(actionUrl);
                // All three click handlers share this flag, so the click beacons fire only for the
                // first click on each ad this instance loads.
                if (clickBeacons != null && !clickBeaconsFired) {
                    clickBeaconsFired = true;
                    log("Hit click beacon");
                    log("Click Beacons length = " + clickBeacons.length);
                    for (String beacon : clickBeacons) {
                        log("Hitting beacon : " + beacon);
                        NetworkUtils.fireBeacon(beacon);
                    }
                }

                adClicked = true;
                onReturnFromAd();
            }
        });
        // Same handler as the inline button, used for the standalone button.
        ctaViewHoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                NetworkUtils.openInBrowser(actionUrl);

                if (clickBeacons != null && !clickBeaconsFired) {
                    clickBeaconsFired = true;
                    log("Hit click beacon");
                    log("Click Beacons length = " + clickBeacons.length);

                    for (String beacon : clickBeacons) {
                        log("Hitting beacon : " + beacon);
                        NetworkUtils.fireBeacon(beacon);
                    }
                }
                adClicked = true;
                onReturnFromAd();
            }
        });
        // A tap on the image is treated as a call-to-action click.
        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                NetworkUtils.openInBrowser(actionUrl);
                if (clickBeacons != null && !clickBeaconsFired) {
                    clickBeaconsFired = true;
                    log("Hit click beacon");
                    log("Click Beacons length = " + clickBeacons.length);

                    for (String beacon : clickBeacons) {
                        log("Hitting beacon : " + beacon);
                        NetworkUtils.fireBeacon(beacon);
                    }
                }
                adClicked = true;

                onReturnFromAd();

            }
        });

        adIcon.setClickable(true);
        // The icon and text open adChoiceLink, not the action URL. They fire no beacons and do not
        // set adClicked.
        adIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Logger.log("ad icon Clicked !!!! ");
                NetworkUtils.openInBrowser(adChoiceLink);
            }
        });

        adText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Logger.log("ad Text Clicked !!!! ");
                NetworkUtils.openInBrowser(adChoiceLink);
            }
        });

        adTitle.setText(title);
        adImage.setImageBitmap(imageBitmap);


        // A null bitmap leaves adIcon as it was inflated.
        if (adChoiceIconBitmap != null) {
            adIcon.setImageBitmap(adChoiceIconBitmap);
        }

        ctaView.setText(callToAction);

        // Loaded on every handleResponse. A missing font asset throws out of the method after the
        // views are built.
        Typeface font = Typeface.createFromAsset(ExtensionManager.activity.getAssets(), "fonts/Berlin_Sans_FB_Demi_Bold.ttf");
        adTitle.setTypeface(font);
        ctaView.setTypeface(font);
        adText.setTypeface(font);
        ctaViewHoverButton.setTypeface(font);

        // Cleared after building, so the new ad starts as not clicked.
        adClicked = false;

        return true;
    }

    /**
     * A null array clears the field. Otherwise the entries are copied into a String[] in order. An
     * empty JSON array gives an empty array, which a click still marks as fired.
     */
    private void parseClickBeacons(JSONArray beaconsjson) throws JSONException {
        clickBeacons = null;
        if (beaconsjson != null) {

            clickBeacons = new String[beaconsjson.length()];
            for (int i = 0; i < clickBeacons.length; i++) {
                clickBeacons[i] = beaconsjson.getString(i);
            }
        }

    }

    /**
     * Works like parseClickBeacons, for the impression list.
     */
    private void parseImpressionBeacons(JSONArray beaconsjson) throws JSONException {
        impressionBeacons = null;
        if (beaconsjson != null) {

            impressionBeacons = new String[beaconsjson.length()];
            for (int i = 0; i < impressionBeacons.length; i++) {
                impressionBeacons[i] = beaconsjson.getString(i);
            }
        }

    }

    @Override
    public final boolean isReady() {
        return true;
    }

    @Override
    public final void onShow() {
        // The removal is posted to the UI thread, because view hierarchy changes must happen
        // there.
        NetworkUtils.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // Before any load, adRoot is null, so the call does nothing.
                if (adRoot != null && ExtensionManager.gameObject != null) {
                    adRoot.removeAllViews();
                    ExtensionManager.gameObject.removeView(adRoot);
                }

            }
        });
    }

    @Override
    public final void placeAt(final float height, final float width, ConfigStore params, boolean hasButton) {
        // The height comes first: placeAt(300, 500) gives a container 500 wide and 300 high.
        int adWidth = (int) width;
        int adHeight = (int) height;

        final RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(adWidth, adHeight);

        // ctaButton exists only after handleResponse has run, so before that no styling happens.
        if (ctaButton != null) {
            if (params.contains("buttonFontSize")) {
                int buttonFontSize = (int) params.get("buttonFontSize");
                ctaButton.setTextSize(buttonFontSize);
            }

            // Both sizes are needed. Without them, hasButton is forced false and the standalone
            // button is not placed.
            if (params.contains("buttonWidth") && params.contains("buttonHeight")) {
                Rect bounds = null;
                float buttonWidth, buttonHeight;
                buttonWidth = (float) params.get("buttonWidth");
                buttonHeight = (float) params.get("buttonHeight");

                RelativeLayout.LayoutParams ctaParams = new RelativeLayout.LayoutParams((int) buttonWidth, (int) buttonHeight);
                ctaButton.setLayoutParams(ctaParams);
                ctaButton.setIncludeFontPadding(false);
                ctaButton.setPadding(0, 0, 0, 0);
                ctaButton.setGravity(Gravity.CENTER);
                // The text is uppercased before it is measured, so the fitting uses the text that
                // is shown.
                String buttonText = ctaButton.getText().toString().toUpperCase();
                ctaButton.setText(buttonText);
                float textScale = 1.0f;
                int textWidth;
                // Shrink the text horizontally until it fits inside the button
                do {
                    bounds = new Rect();
                    ctaButton.getPaint().getTextBounds(buttonText, 0, buttonText.length(), bounds);
                    textWidth = bounds.width();
                    // Each pass lowers the horizontal text scale by 0.1 (1.0, 0.9, 0.8…) and
                    // measures again with the button's paint. Once the width is at most
                    // buttonWidth, the text is made single-line and the loop ends.
                    if (textWidth > buttonWidth) {
                        textScale -= 0.1f;
                        ctaButton.setTextScaleX(textScale);
                    } else {
                        ctaButton.setSingleLine();
                    }
                } while (textWidth > buttonWidth);
            } else {
                hasButton = false;
            }

            // Always transparent here, replacing the red set in handleResponse.
            ctaButton.setBackground(new ColorDrawable(Color.TRANSPARENT));

            if (params.contains("buttonFontColor")) {
                ctaButton.setTextColor((int) params.get("buttonFontColor"));
            } else {
                ctaButton.setTextColor(Color.WHITE);
            }
        }

        // Before handleResponse, adContainer is null, so nothing is attached.
        if (adContainer != null) {

            adContainer.setLayoutParams(containerParams);
            // Empties adRoot so the children are added again in a fixed order: the button first,
            // then the container, which a RelativeLayout draws on top.
            adRoot.removeAllViews();

            if (hasButton && ctaButton != null) {
                // Removes the inline call to action so only the standalone button shows. Once it
                // is removed, later calls find nothing and skip this step.
                Button ctaButtonInAdLayout = (Button) adContainer.findViewById(ResourceIds.Id.server_ad_call_to_action);
                if (ctaButtonInAdLayout != null && ctaButtonInAdLayout.getParent() != null) {
                    ViewGroup vg = (ViewGroup) ctaButtonInAdLayout.getParent();
                    vg.removeView(ctaButtonInAdLayout);
                }

                adRoot.addView(ctaButton);
            }

            adRoot.addView(adContainer);

            // Acts as a toggle: a root that is not shown is added to gameObject, and a root
            // already shown is removed.
            if (!adRoot.isShown()) {
                ExtensionManager.gameObject.addView(adRoot);
            } else {
                ExtensionManager.gameObject.removeView(adRoot);
            }
        }
    }

    @Override
    public final void release() {

    }

    @Override
    public final void setBounds(float x, float y, float ctaX, float ctaY) {

        if (adContainer != null) {
            adContainer.setX(x);
            adContainer.setY(y);
        }
        if (ctaButton != null) {
            ctaButton.setX(ctaX);
            ctaButton.setY(ctaY);
        }

        if (adRoot != null) {
            adRoot.setLayoutParams(fullScreenParams);
        }
    }


}
