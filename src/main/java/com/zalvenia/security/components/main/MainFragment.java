/*
 * Builds the main menu as seven feature rows stacked in the fragment's LinearLayout root, each
 * with a fixed view id, and sends every click to MainActivity.onMainButtonClick. The rows are
 * rebuilt in onStart and refreshed in onResume; the lifecycle runs start before resume, so
 * refreshLines finds the row fields already set. Only five of the seven rows receive onResume
 * calls.
 */
package com.zalvenia.security.components.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalvenia.security.R;
import com.zalvenia.security.activities.MainActivity;
import com.zalvenia.security.components.BaseFragment;
import com.zalvenia.security.components.main.lines.AVLine;
import com.zalvenia.security.components.main.lines.AntiTheftLine;
import com.zalvenia.security.components.main.lines.BaseLine;
import com.zalvenia.security.components.main.lines.BlackListLine;
import com.zalvenia.security.components.main.lines.OptimizeLine;
import com.zalvenia.security.components.main.lines.ParentalLockLine;
import com.zalvenia.security.components.main.lines.SpeedupLine;
import com.zalvenia.security.components.main.lines.WebfilterLine;

public class MainFragment extends BaseFragment {

  /**
   * One listener is shared by all rows and recreated on each createLines call.
   */
  private View.OnClickListener clickListener;
  private AVLine avLine;
  private AntiTheftLine antitheftLine;
  private BlackListLine blacklistLine;
  private WebfilterLine webfilterLine;
  private OptimizeLine optimizeLine;
  private SpeedupLine speedupLine;
  private ParentalLockLine parentalLockLine;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // The root is cast to LinearLayout in createLines and addLine, so this layout's root view must
    // be a LinearLayout.
    return inflater.inflate(R.layout.main_fragment, null);
  }

  @Override
  public void onStart() {
    super.onStart();
    createLines();
  }

  @Override
  protected String getFragmentName() {
    return "screen main";
  }


  private void createLines() {
    // onStart runs again when the activity comes back from another app: start from no rows.
    ((LinearLayout) getView()).removeAllViews();
    // The view passed on is the row itself, so the activity can tell rows apart by the ids set
    // below.
    clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ((MainActivity) getActivity()).onMainButtonClick(view);
      }
    };

    avLine = new AVLine(getContext());
    avLine.setId(R.id.main_menu_button_av);

    antitheftLine = new AntiTheftLine(getContext());
    antitheftLine.setId(R.id.main_menu_button_antitheft);
    blacklistLine = new BlackListLine(getContext());
    blacklistLine.setId(R.id.main_menu_button_blacklist);
    webfilterLine = new WebfilterLine(getContext());
    webfilterLine.setId(R.id.main_menu_button_firewall);
    optimizeLine = new OptimizeLine(getContext());
    optimizeLine.setId(R.id.main_menu_button_optimize);
    speedupLine = new SpeedupLine(getContext());
    speedupLine.setId(R.id.main_menu_button_speedup);
    parentalLockLine = new ParentalLockLine(getContext());
    parentalLockLine.setId(R.id.main_menu_button_parentallock);

    // Addition order is the top-to-bottom order on screen.
    addLine(avLine);
    addLine(antitheftLine);
    addLine(blacklistLine);
    addLine(webfilterLine);
    addLine(optimizeLine);
    addLine(speedupLine);
    addLine(parentalLockLine);
  }

  @Override
  public void onResume() {
    super.onResume();
    refreshLines();
  }

  /**
   * The row fields are null until createLines has run, so this must follow onStart.
   */
  public void refreshLines() {
    webfilterLine.onResume();
    parentalLockLine.onResume();
    blacklistLine.onResume();
    avLine.onResume();
    antitheftLine.onResume();
  }

  private void addLine(BaseLine line) {
    try {
      ((LinearLayout) getView()).addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
      line.setOnClickListener(clickListener);
    } catch (ClassCastException e) {
      e.printStackTrace();
    }
  }

  @Override
  public int getTitle() {
    return R.string.app_name;
  }
}
