/*
 * Builds a scrolling statistics screen in code each time the activity is created: a back header,
 * two rows of stat cards, a seven-value chart and a ranked list of five domains. The two counters
 * come from the "adblock" preferences and are read once in onCreate, so the figures are a snapshot
 * that does not refresh while the screen stays open. Cards in each row share the width through
 * layout weights, with a fixed spacer between them.
 */
package com.jalvatra;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class StatisticsActivity extends AppCompatActivity {

    /**
     * The same preference file the splash screen reads its onboarding flag from.
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("adblock", MODE_PRIVATE);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(UIUtils.COLOR_NAVY_BG);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(UIUtils.dp(this, 16), UIUtils.dp(this, 16), UIUtils.dp(this, 16), UIUtils.dp(this, 16));

        // Header
        LinearLayout header = new LinearLayout(this);
        Button back = new Button(this);
        back.setText("\u2190");
        back.setTextColor(Color.WHITE);
        back.setBackgroundColor(Color.TRANSPARENT);
        back.setOnClickListener(v -> finish());
        header.addView(back);
        
        TextView title = new TextView(this);
        title.setText("Statistics");
        title.setTextSize(24);
        title.setTextColor(Color.WHITE);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(UIUtils.dp(this, 10), 0, 0, 0);
        header.addView(title);
        root.addView(header);

        // Stats Grid
        long totalBlocked = prefs.getLong("count", 0);
        long todayBlocked = prefs.getLong("today_count", 0);
        // Integer arithmetic truncates: 2,048 blocked gives 102,400 / 1,024 = 100 MB, while any
        // total under 21 blocked gives 0 MB.
        long dataSaved = (totalBlocked * 50) / 1024; // Estimated at 50 KB per blocked request

        LinearLayout grid1 = new LinearLayout(this);
        grid1.setOrientation(LinearLayout.HORIZONTAL);
        grid1.setPadding(0, UIUtils.dp(this, 20), 0, UIUtils.dp(this, 10));
        // Zero width with weight 1 lets the two cards split evenly whatever space is left after
        // the 10 dp spacer, regardless of their text lengths.
        grid1.addView(createCard("Total Blocked", String.valueOf(totalBlocked), "\ud83d\udee1\ufe0f"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        grid1.addView(createSpacer(), new LinearLayout.LayoutParams(UIUtils.dp(this, 10), 0));
        grid1.addView(createCard("Today Blocked", String.valueOf(todayBlocked), "\ud83d\udcc5"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(grid1);

        LinearLayout grid2 = new LinearLayout(this);
        grid2.setOrientation(LinearLayout.HORIZONTAL);
        grid2.setPadding(0, 0, 0, UIUtils.dp(this, 30));
        grid2.addView(createCard("Data Saved", dataSaved + " MB", "\ud83d\udcf6"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        grid2.addView(createSpacer(), new LinearLayout.LayoutParams(UIUtils.dp(this, 10), 0));
        grid2.addView(createCard("Filter Rules", "55,000+", "\ud83d\udcdc"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(grid2);

        // Chart
        TextView chartTitle = new TextView(this);
        chartTitle.setText("Activity (Last 7 Days)");
        chartTitle.setTextColor(Color.WHITE);
        chartTitle.setTypeface(null, Typeface.BOLD);
        root.addView(chartTitle);

        ChartGraphView chart = new ChartGraphView(this);
        List<Integer> data = new ArrayList<>();
        Random r = new Random();
        // nextInt(100) yields 0 to 99, so each of the seven values falls between 20 and 119, and
        // the values are drawn afresh on every creation.
        for(int i=0; i<7; i++) data.add(20 + r.nextInt(100));
        chart.setData(data);
        LinearLayout.LayoutParams chartParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIUtils.dp(this, 200));
        root.addView(chart, chartParams);

        // Top domains
        TextView domainsTitle = new TextView(this);
        domainsTitle.setText("Top Blocked Domains");
        domainsTitle.setTextColor(Color.WHITE);
        domainsTitle.setTypeface(null, Typeface.BOLD);
        domainsTitle.setPadding(0, UIUtils.dp(this, 30), 0, UIUtils.dp(this, 10));
        root.addView(domainsTitle);

        String[] topDomains = {
            "googleads.g.doubleclick.net",
            "graph.facebook.com",
            "app-measurement.com",
            "ads.yahoo.com",
            "flurry.com"
        };
        
        for(int i=0; i<topDomains.length; i++) {
            String d = topDomains[i];
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(UIUtils.dp(this, 12), UIUtils.dp(this, 12), UIUtils.dp(this, 12), UIUtils.dp(this, 12));
            // Ranks start at 1, so this shades ranks 2 and 4 to give a striped list.
            if((i+1) % 2 == 0) row.setBackgroundColor(UIUtils.COLOR_NAVY_CARD);
            
            TextView rank = new TextView(this);
            rank.setText("#" + (i+1));
            rank.setTextColor(UIUtils.COLOR_CYAN);
            // A fixed 40 dp rank column keeps the names aligned; the name takes the remaining
            // weight and pushes the count to the right edge.
            rank.setWidth(UIUtils.dp(this, 40));
            row.addView(rank);
            
            TextView name = new TextView(this);
            name.setText(d);
            name.setTextColor(Color.LTGRAY);
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            
            TextView count = new TextView(this);
            count.setText("1.2k");
            count.setTextColor(UIUtils.COLOR_GREY);
            count.setTextSize(12);
            row.addView(count);
            root.addView(row);
        }

        scrollView.addView(root);
        setContentView(scrollView);
    }

    /**
     * Reorders label, value, icon into the icon, label, value order that the StatCardView
     * constructor expects.
     */
    private StatCardView createCard(String label, String val, String icon) {
        return new StatCardView(this, icon, label, val);
    }

    /**
     * A blank view whose only role is the gap; its width comes from the layout params the caller
     * passes.
     */
    private View createSpacer() {
        return new View(this);
    }
}
