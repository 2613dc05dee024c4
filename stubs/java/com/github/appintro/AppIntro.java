// Stand-in for AppIntro's AppIntro activity: slides in a ViewPager with skip, next and done buttons (layout res/layout/appintro_layout.xml).
package com.github.appintro;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welsario.app.R;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro extends AppCompatActivity {

    private final List<Fragment> slides = new ArrayList<>();
    private ViewPager pager;
    private FragmentPagerAdapter pagerAdapter;
    private View skipButton, nextButton, doneButton;
    private ProgressBar progressIndicator;

    /**
     * Unlike AppIntro, there is no dots indicator by default and no back button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appintro_layout);

        pager = findViewById(R.id.view_pager);
        skipButton = findViewById(R.id.skip);
        nextButton = findViewById(R.id.next);
        doneButton = findViewById(R.id.done);
        progressIndicator = findViewById(R.id.progress_indicator);

        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        };
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButtons();
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSkipPressed(currentSlide());
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDonePressed(currentSlide());
            }
        });
        updateButtons();
    }

    protected void addSlide(Fragment fragment) {
        slides.add(fragment);
        pagerAdapter.notifyDataSetChanged();
        updateButtons();
    }

    // Shows a progress bar instead of no indicator.
    protected void setProgressIndicator() {
        progressIndicator.setVisibility(View.VISIBLE);
        updateButtons();
    }

    protected void onSkipPressed(Fragment currentFragment) {
    }

    protected void onDonePressed(Fragment currentFragment) {
    }

    private Fragment currentSlide() {
        return slides.isEmpty() ? null : slides.get(pager.getCurrentItem());
    }

    // Done shows on the last slide; skip and next on the others.
    private void updateButtons() {
        boolean isLastSlide = pager.getCurrentItem() >= slides.size() - 1;
        skipButton.setVisibility(isLastSlide ? View.GONE : View.VISIBLE);
        nextButton.setVisibility(isLastSlide ? View.GONE : View.VISIBLE);
        doneButton.setVisibility(isLastSlide ? View.VISIBLE : View.GONE);
        progressIndicator.setMax(Math.max(slides.size(), 1));
        progressIndicator.setProgress(pager.getCurrentItem() + 1);
    }
}
