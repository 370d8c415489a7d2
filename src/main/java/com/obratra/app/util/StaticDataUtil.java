/*
 * Reads the app's fixed choice lists from string-array resources. getProjectPosition goes one step
 * further: it maps a company type to its own positions list through a second array that holds
 * resource references.
 */
package com.obratra.app.util;

import android.content.Context;
import android.content.res.TypedArray;

import com.obratra.R;

import java.util.Arrays;

/**
 * The fixed pick-lists, kept as string arrays in res/values/arrays.xml.
 */
public class StaticDataUtil {

    public static String[] getProjectTypes(Context context) {
        return context.getResources().getStringArray(R.array.project_types);
    }

    public static String[] getCompanyTypes(Context context) {
        return context.getResources().getStringArray(R.array.company_types);
    }

    /**
     * Roles the creator's company can take in a new project.
     */
    public static String[] getCompanyTypeInCreateProject(Context context) {
        return context.getResources().getStringArray(R.array.company_types_create_project);
    }

    /**
     * Roles a company can take when it is added to a project.
     */
    public static String[] getCompanyTypeInJoinProject(Context context) {
        return context.getResources().getStringArray(R.array.company_types_join_project);
    }

    /**
     * Positions of the given company type; an unknown type gets those of the last type, "其他".
     */
    public static String[] getProjectPosition(Context context, String companyType) {
        String[] types = getCompanyTypes(context);
        // indexOf returns -1 for a company type that is not in the list, including null, and the
        // next lines turn that into the last entry.
        int index = Arrays.asList(types).indexOf(companyType);
        TypedArray positions = context.getResources().obtainTypedArray(R.array.project_positions);
        // project_positions is read as a list of array resource ids in the same order as
        // company_types, so entry i gives the positions for type i. For example, an unknown type
        // with 5 company types reads entry 4.
        int resId = positions.getResourceId(index < 0 ? types.length - 1 : index, 0);
        // The id has already been copied out, so the TypedArray is handed back here and must not
        // be read again.
        positions.recycle();
        return context.getResources().getStringArray(resId);
    }
}
