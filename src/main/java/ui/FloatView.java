/*
 * Full-size overlay that inflates the "mf_floaview_web" layout into itself, adds an MSWebView that
 * loads the given URL, and puts a 25dp close button in the top-start corner. All views are built
 * once by setup(), which the constructor calls. The layout and the close drawable are looked up by
 * name at runtime, so both must exist in the host app's package. Clicking close dismisses the
 * shared MSSdk progress dialog if it is showing, then finishes the hosting MSActivity.
 */
package ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.syrelia.sdk.MSSdk;
import com.syrelia.sdk.view.MSActivity;
import com.syrelia.sdk.view.MSWebView;

import util.DensityUtil;

public class FloatView extends FrameLayout {

    private MSActivity activity;
    private Button closeButton;
    private FrameLayout container;
    private Context context;
    private String packageName;
    private Resources resources;
    private String url;
    private MSWebView webView;

    /**
     * The web view is built from msActivity, while the other views use context.
     */
    public FloatView(Context context, MSActivity msActivity,String url) {
        super(context);
        this.activity = msActivity;
        this.context = context;
        this.url = url;
        setup();
    }

    public void setup(){
        this.resources = this.context.getResources();
        this.packageName = this.context.getPackageName();
        this.webView = new MSWebView(this.activity);
        this.closeButton = new Button(this.context);
        // Because this view is passed as the root, inflate attaches the layout and returns the
        // root, so container is this FloatView itself.
        this.container = (FrameLayout) LayoutInflater.from(this.context).inflate(this.resources.getIdentifier("mf_floaview_web", "layout", this.packageName), this);
        // A default WindowManager.LayoutParams is MATCH_PARENT in both directions, so the web view
        // fills the container.
        this.container.addView(this.webView, new WindowManager.LayoutParams());
        int identifier = this.resources.getIdentifier("web_close", "drawable", this.packageName);
        this.closeButton.setBackgroundResource(identifier);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DensityUtil.dip2px(this.context, 25.0f), DensityUtil.dip2px(this.context, 25.0f));
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.setMargins(DensityUtil.dip2px(this.context, 5.0f), DensityUtil.dip2px(this.context, 10.0f), 0, 0);
        // Added after the web view, so the button is drawn on top of it.
        this.container.addView(this.closeButton, layoutParams);
        this.webView.loadUrl(this.url);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MSSdk.mProgressDialog.isShowing()){
                    MSSdk.mProgressDialog.dismiss();
                }
                activity.finish();
            }
        });
    }
}
