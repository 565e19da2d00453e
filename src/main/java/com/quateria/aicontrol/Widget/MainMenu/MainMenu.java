/*
 * A four-tab menu bar that inflates its layout, makes each tab start a different activity when
 * clicked, and highlights the chosen tab's icon. The chosen tab is kept in a static field, so
 * every instance shares it. Each click sets that field before launching, and every menu re-reads
 * it when its visibility changes, so the menu in the started screen lights the same tab. Views
 * must be inflated and looked up before listeners are attached, since both the listeners and the
 * highlighting use the looked-up views.
 */
package com.quateria.aicontrol.Widget.MainMenu;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quateria.aicontrol.GroupFragmentActivity;
import com.quateria.aicontrol.MainActivity;
import com.quateria.aicontrol.R;
import com.quateria.aicontrol.ReleateActionActivity;
import com.quateria.aicontrol.SetupActivity;

public class MainMenu extends LinearLayout{

    /**
     * Shared by all instances; 1 to 4 select gateway, IR, scene and setup, and any other value
     * falls back to the gateway highlight in setImageDisplay.
     */
    public static int whichTab =1;
    private Context mContext;
    private MainMenuWidget widget;

    public MainMenu(Context context) {
        super(context);
        init(context);
    }

    public MainMenu(Context context,AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    class  MainMenuWidget{
        public LinearLayout GatewayButton;
        public LinearLayout IRButton;
        public LinearLayout SituationButton;
        public LinearLayout SetupButton;

        public ImageView imageGateway;
        public ImageView imageIR;
        public ImageView imageScene;
        public ImageView imageSetup;
    }

    /**
     * Layout inflation must come before listener wiring, because initListener dereferences the
     * buttons that initLayout finds; swapping these calls would throw a NullPointerException.
     */
    private void init(Context context)
    {
        mContext = context;
        widget = new MainMenuWidget();
        initLayout(context);
        initListener();
    }

    /**
     * Inflates with this view as the parent, so the layout's children attach here and findViewById
     * on this view can locate them.
     */
    private  void  initLayout(Context context)
    {
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.widget_mainmenu, this);

        widget.GatewayButton = (LinearLayout)findViewById(R.id.layGateway);
        widget.IRButton = (LinearLayout)findViewById(R.id.layIR);
        widget.SituationButton = (LinearLayout)findViewById(R.id.laySituation);
        widget.SetupButton = (LinearLayout)findViewById(R.id.laySetup);

        widget.imageGateway = (ImageView) findViewById(R.id.imageView_gw);
        widget.imageIR = (ImageView) findViewById(R.id.imageView_ir);
        widget.imageScene= (ImageView) findViewById(R.id.imageView_sc);
        widget.imageSetup = (ImageView) findViewById(R.id.imageView_set);
    }

    private  void initListener()
    {
        widget.GatewayButton.setOnClickListener(gatewayListener);
        widget.IRButton.setOnClickListener(irListener);
        widget.SituationButton.setOnClickListener(situationListener);
        widget.SetupButton.setOnClickListener(setupListener);
    }
    private OnClickListener gatewayListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each listener stores its tab number before starting its activity, so the menu in the
            // started screen reads it back in onVisibilityChanged.
            whichTab = 1;
            setImageDisplay(whichTab);
            Intent intent=new Intent();
            intent.setClass(mContext, MainActivity.class);
            mContext.startActivity(intent);
        }
    };

    private OnClickListener irListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            whichTab = 2;
            setImageDisplay(whichTab);
            Intent intent=new Intent();
            intent.setClass(mContext, GroupFragmentActivity.class);
            mContext.startActivity(intent);
        }
    };


    private OnClickListener situationListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            whichTab = 3;
            setImageDisplay(whichTab);
            Intent intent=new Intent();
            intent.setClass(mContext, ReleateActionActivity.class);
            mContext.startActivity(intent);
        }
    };
    private OnClickListener setupListener = new OnClickListener(){
        @Override
        public void onClick(View v)
        {
            whichTab = 4;
            setImageDisplay(whichTab);
            Intent intent=new Intent();
            intent.setClass(mContext, SetupActivity.class);
            mContext.startActivity(intent);

        }
    };

    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView,visibility);

        // Re-applies the shared tab on every visibility change. For example, after setupListener
        // sets it to 4, a menu that becomes visible in another screen shows the setup icon as
        // active.
        setImageDisplay(whichTab) ;

    }

    /**
     * Resets all four icons first so that only one ends up active. For example, which = 3 leaves
     * gateway, IR and setup at their plain images and swaps the scene icon for its active image.
     */
    public void  setImageDisplay(int which)
    {
        //初始化全部默认图片
        widget.imageGateway.setImageResource(R.mipmap.tab_gateway);
        widget.imageIR.setImageResource(R.mipmap.tab_ir);
        widget.imageScene.setImageResource(R.mipmap.tab_scene);
        widget.imageSetup.setImageResource(R.mipmap.tab_setup);

        switch (which)
        {
            case 1:
                widget.imageGateway.setImageResource(R.mipmap.tab_gateway_active);
                break;
            case 2:
                widget.imageIR.setImageResource(R.mipmap.tab_ir_active);
                break;
            case 3:
                widget.imageScene.setImageResource(R.mipmap.tab_scene_active);
                break;
            case 4:
                widget.imageSetup.setImageResource(R.mipmap.tab_setup_active);
                break;
            // Out-of-range values such as 0 or 5 highlight the gateway tab, the same as case 1.
            default:
                widget.imageGateway.setImageResource(R.mipmap.tab_gateway_active);
                break;
        }
    }

}
