/*
 * Result holder that the optimize scan fills and BaseOptimizeFrag reads: installed app names and
 * three FilesToCleanStorage groups, one per cache stage.
 */
package com.zalvenia.security.tasks.optimizations.files;

import java.util.ArrayList;

/**
 * What an optimize scan found: the installed apps and the files of the three cache stages.
 */
public class AppsAndFilesToClean {
    public ArrayList<String> apps;
    public FilesToCleanStorage stage1Files;
    public FilesToCleanStorage stage2Files;
    public FilesToCleanStorage stage3Files;
}
