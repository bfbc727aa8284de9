/*
 * Drives one optimize scan through OptimizeTask: the view is built in code, the task starts once
 * in onViewCreated, and it reports back through updateOptimizationProgress and
 * onCleanWarmUpComplete. The final report sums the byte size of each of the three cache stages and
 * formats it with MOD.convertToStringRepresentation. onDestroy cancels the task.
 */
package com.zalvenia.security.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvenia.security.R;
import com.zalvenia.security.helpers.MOD;
import com.zalvenia.security.tasks.optimizations.files.AppsAndFilesToClean;
import com.zalvenia.security.tasks.optimizations.files.FilesToCleanStorage;
import com.zalvenia.security.tasks.optimizations.files.OptimizeTask;

import java.io.File;
import java.util.List;

/**
 * The optimize screen: runs one scan, shows its progress, then what it found. Leaving the screen
 * cancels the scan.
 */
public class BaseOptimizeFrag extends BaseFragment {
    private OptimizeTask task;
    private ProgressBar progress;
    private TextView text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = newScreenColumn();
        progress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        root.addView(progress);
        text = new TextView(getContext());
        text.setId(R.id.optimize_result);
        root.addView(text);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment instance can outlive its view, so the null check keeps a second scan from
        // starting when the view is rebuilt.
        if (task == null) {
            task = new OptimizeTask(this);
            task.execute();
        }
    }

    public void updateOptimizationProgress(int step, int total) {
        progress.setMax(total);
        progress.setProgress(step);
        // step is zero-based, so step 0 of 5 shows as 1 of 5.
        text.setText(getString(R.string.optimize_progress, step + 1, total));
    }

    public void onCleanWarmUpComplete(AppsAndFilesToClean found) {
        progress.setVisibility(View.GONE);
        StringBuilder result = new StringBuilder(getString(R.string.optimize_apps, found.apps.size()));
        FilesToCleanStorage[] stages = {found.stage1Files, found.stage2Files, found.stage3Files};
        for (int i = 0; i < stages.length; i++) {
            // A fresh list merged over all packages, so the count covers every package's files.
            List<File> files = stages[i].getAllFilesAsArray();
            long size = 0;
            for (File file : files)
                size += file.length();
            // i + 1 numbers the stages from 1; a stage with no files shows 0 files and 0 B.
            result.append('\n').append(getString(R.string.optimize_stage, i + 1, files.size(), MOD.convertToStringRepresentation(size)));
        }
        text.setText(result);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        task.cancel(true);
    }

    @Override
    protected String getFragmentName() {
        return "screen optimize";
    }

    @Override
    public int getTitle() {
        return R.string.line_optimize;
    }
}
