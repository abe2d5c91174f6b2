/*
 * Hosts the onboarding pager. LoginAdapter supplies the pages, a circle indicator tracks them, and
 * onPageSelected sets the skip, next and finish controls and the background for each page. Page 6
 * turns off paging, skip and next, so leaving it depends on the LoginBroadcast receiver jumping to
 * the adapter's last page. Page 7 shows finish, which opens MainActivity and closes this activity.
 * The receiver is registered in onCreate and removed in onDestroy.
 */
package com.rentenex.fotospot.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentenex.fotospot.R;
import com.rentenex.fotospot.activities.MainActivity;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.viewpagerindicator.CirclePageIndicator;

public class LoginActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private TextView skipTv;
    private CirclePageIndicator titlePageIndicator;
    private LoginViewPager viewPager;
    private ImageView nextIv;
    private TextView finishTv;
    private LinearLayout parentLl;
    private LoginAdapter loginAdapter;
    /**
     * Only a message containing Success moves the pager; any message is logged.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("message");
            if (message.contains("Success")) {
                viewPager.setCurrentItem(loginAdapter.getCount() - 1, true);
            }
            Log.d("receiver", "Got message: " + message);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresco must be initialized before a layout with drawee views is inflated, and the
        // tutorial pages use SimpleDraweeView.
        Fresco.initialize(this);
        setContentView(R.layout.activity_login);
        viewPager = (LoginViewPager) findViewById(R.id.activity_login2_pager);
        titlePageIndicator = (CirclePageIndicator) findViewById(R.id.activity_login2_indicator);
        skipTv = (TextView) findViewById(R.id.activity_login2_skip_btn);
        nextIv = (ImageView) findViewById(R.id.activity_login2_next_iv);
        finishTv = (TextView) findViewById(R.id.activity_login2_finish_btn);
        parentLl = (LinearLayout) findViewById(R.id.activity_login_parent_ll);
        finishTv.setOnClickListener(this);
        skipTv.setOnClickListener(this);
        nextIv.setOnClickListener(this);
        setUpViewPager();
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("LoginBroadcast"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    private void setUpViewPager() {
        loginAdapter = new LoginAdapter(getSupportFragmentManager());
        viewPager.setAdapter(loginAdapter);
        titlePageIndicator.setViewPager(viewPager);
        // The indicator becomes the pager's listener in setViewPager, so page events reach this
        // activity through the indicator.
        titlePageIndicator.setOnPageChangeListener(this);
        viewPager.setPageTransformer(true, new LoginTransform());
        // One page is kept alive on each side of the current one.
        viewPager.setOffscreenPageLimit(1);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Page 6 gets the darker Instagram background; every other page gets the main colour.
        if (position == 6) {
            parentLl.setBackgroundColor(getResources().getColor(R.color.login_instagram_dark_color));
        } else {
            parentLl.setBackgroundColor(getResources().getColor(R.color.login_main_color));
        }
        if (position == 6) {
            nextIv.setVisibility(View.VISIBLE);
            finishTv.setVisibility(View.GONE);
            // Next and skip are disabled and paging locked, so the user stays here until login
            // succeeds.
            nextIv.setEnabled(false);
            skipTv.setEnabled(false);
            skipTv.setVisibility(View.GONE);
            nextIv.setBackgroundResource(R.drawable.ic_arrow_right_disabled);
            viewPager.setPagingEnabled(false);
        } else if (position == 7) {
            finishTv.setVisibility(View.VISIBLE);
            nextIv.setVisibility(View.GONE);
            skipTv.setVisibility(View.GONE);
            viewPager.setPagingEnabled(false);
        } else {
            // Other pages show next and re-enable skip and next with the normal arrow.
            finishTv.setVisibility(View.GONE);
            nextIv.setVisibility(View.VISIBLE);
            skipTv.setEnabled(true);
            nextIv.setEnabled(true);
            nextIv.setBackgroundResource(R.drawable.ic_arrow_right);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View v) {
        if (v == skipTv) {
            // Skip jumps straight to page 6, passing over the tutorial pages.
            viewPager.setCurrentItem(6, true);
        } else if (v == nextIv) {
            // Next advances by exactly one page with animation.
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        } else if (v == finishTv) {
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            finish();
        }
    }
}
