/*
 * Manages signature images kept in the app's private files directory under names that begin with
 * sign_. It lists and counts them, finds the next free sign_N name and cycles the current
 * signature stored in settings. Every method reads activity.fileList() again, so results reflect
 * the directory at call time.
 */
package com.zenvetec.mdscan;

import android.app.Activity;

import java.util.ArrayList;

public abstract class SignatureFiles{

    /**
     * Returns absolute paths built from the files directory and each name that starts with sign_,
     * in fileList order.
     */
    public static ArrayList listSignatureFiles(Activity activity) {
        String fileList[] = activity.fileList();
        int len = fileList.length;

        final String filesPath = activity.getFilesDir().getPath();
        ArrayList<String> files = new ArrayList<String>();

        for(int i=0;( i < len ); i++ ){
            if(fileList[i].indexOf("sign_") == 0 ){
                String path = filesPath + "/" + fileList[i];
                files.add(path);
            }
        }

        return files;
    }

    /**
     * Finds the smallest N from 1 up for which neither sign_N.jpg nor sign_N.png exists. With
     * sign_1.png and sign_2.jpg present it returns sign_3.jpg. Returns a bare name, not a path.
     */
    public static String nextFreeJpgName(Activity activity){
        int index = 1;

        String fileList[] = activity.fileList();
        ArrayList<String> files = new ArrayList<String>();
        for(String fileName : fileList){
            files.add(fileName);
        }

        String fileName;
        String fileName2;

        do {
            fileName = "sign_" + Integer.toString(index) + ".jpg";
            fileName2 = "sign_" + Integer.toString(index) + ".png";
            index += 1;
        }while(files.indexOf(fileName)!=-1 || files.indexOf(fileName2)!=-1);

        return fileName;
    }

    /**
     * Uses the same search as nextFreeJpgName but returns the .png name, so jpg and png signatures
     * never share a number.
     */
    public static String nextFreePngName(Activity activity){
        int index = 1;

        String fileList[] = activity.fileList();
        ArrayList<String> files = new ArrayList<String>();
        for(String fileName : fileList){
            files.add(fileName);
        }

        String fileName;
        String fileName2;

        do {
            fileName = "sign_" + Integer.toString(index) + ".jpg";
            fileName2 = "sign_" + Integer.toString(index) + ".png";
            index += 1;
        }while(files.indexOf(fileName)!=-1 || files.indexOf(fileName2)!=-1);

        return fileName2;
    }

    /**
     * Advances the stored signature to the next sign_ file in fileList order, wrapping at the end.
     * With files [a, b, c] and current c, index 2 becomes 3, which exceeds 2, so a is chosen. An
     * unknown current name counts as index 0, so the second file is picked, or the only file when
     * there is one. With no files the setting is left unchanged.
     */
    public static void selectNextSignature(Activity activity){
        String fname = SettingsPrefs.getCurSignature(activity);

        String fileList[] = activity.fileList();
        int len = fileList.length;

        ArrayList<String> files = new ArrayList<String>();

        for(int i=0;( i < len ); i++ ){
            if(fileList[i].indexOf("sign_") == 0 ){
                files.add(fileList[i]);
            }
        }

        int index = files.indexOf(fname);
        index = index == -1 ? 0 : index;
        len = files.size();

        if(len == 0) return;

        index = index + 1 > len - 1 ? 0 : index + 1;
        fname = files.get(index);

        SettingsPrefs.setCurSignature(activity, fname);
    }

    public static int countSignatures(Activity activity){

        int count = 0;
        String fileList[] = activity.fileList();
        int len = fileList.length;

        for(int i=0;( i < len ); i++ ){
            if(fileList[i].indexOf("sign_") == 0 ){
                count = count+1;
            }
        }

        return count;
    }
}
