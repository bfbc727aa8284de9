/*
 * Lists the package names of installed apps, asking the package manager through
 * MOD.getInstalledPackages and wrapping each name in a PackageInfoStruct.
 */
package com.zalvenia.security.tasks.optimizations.files;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.zalvenia.security.helpers.MOD;

import java.util.ArrayList;

/**
 * The installed packages.
 */
public class AppDetails {
    private final Context context;

    public AppDetails(Context context) {
        this.context = context;
    }

    public ArrayList<PackageInfoStruct> getPackages() {
        ArrayList<PackageInfoStruct> packages = new ArrayList<>();
        // Flags 0 requests only basic package info, and only packageName is copied out.
        for (PackageInfo info : MOD.getInstalledPackages(context, 0)) {
            PackageInfoStruct struct = new PackageInfoStruct();
            struct.pname = info.packageName;
            packages.add(struct);
        }
        return packages;
    }

    public static class PackageInfoStruct {
        public String pname;
    }
}
