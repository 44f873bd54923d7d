/*
 * Manages the folder tree under AppEnvironment.getProjectsDir: top-level folders, their
 * subfolders, per-folder title, icon and sort order, and tags gathered from document directories.
 * Folder metadata lives in small files inside each folder: folder.dat holds the title, icon.id or
 * icon.png the icon, and sort.dat a serialized list of document names. Most methods rebuild paths
 * by joining the projects directory, a folder name and a file name with slashes, so folder
 * arguments are names relative to that directory except where a method takes a full path.
 * sortByOrder reads sort.dat, sorts and writes the result back, so every sort also stores the
 * order.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public abstract class FolderUtils {

	/**
	 * Produces entries of the form parent/child for each second-level directory, e.g. folder A
	 * with subfolders x and y gives A/x and A/y; a top-level folder with no subdirectories adds
	 * nothing.
	 */
	static ArrayList listSubfolderPaths(Context context) {
		ArrayList baseFolders = FolderUtils.listFolders(context);
		int nbBaseFolders = baseFolders.size();
		ArrayList folders = new ArrayList<String>();
		for (int i = 0; i < nbBaseFolders; ++i) {
			ArrayList subfolders = FolderUtils.listSubfolders(context, (String) baseFolders.get(i));
			for (int j = 0; j < subfolders.size(); ++j) {
				folders.add((String) baseFolders.get(i) + "/" + (String) subfolders.get(j));
			}
		}
		return folders;
	}

	static ArrayList listFolders(Context context) {
		// The filter rebuilds each candidate's path from the projects directory instead of using
		// dir, and keeps only directories, so plain files at the root are skipped.
		FilenameFilter fileNameFilter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				File f = new File(AppEnvironment.getProjectsDir(context) + "/" + name);
				if (f.isDirectory()) {
					return true;
				}
				return false;
			}
		};

		File projectsDir = new File(AppEnvironment.getProjectsDir(context));
		String[] strDirs1 = projectsDir.list(fileNameFilter);

		ArrayList folders = new ArrayList<String>();
		// File.list returns null when the directory is missing or cannot be read, and an empty
		// list is returned in that case.
		if (strDirs1 == null) {
			return folders;
		}

		for (String f : strDirs1) {
			folders.add(f);
		}

		return folders;
	}

	/**
	 * Merges the tags of every folder's documents in first-seen order, dropping repeats with
	 * indexOf.
	 */
	static ArrayList listTags(Context context) {
		ArrayList folders = FolderUtils.listFolders(context);
		int nbFolders = folders.size();

		ArrayList tags = new ArrayList<String>();
		for (int i = 0; i < nbFolders; ++i) {
			ArrayList folderTags = FolderUtils.listFolderTags(context, (String) folders.get(i));
			for (int k = 0; k < folderTags.size(); ++k) {
				if (tags.indexOf(folderTags.get(k)) == -1) {
					tags.add((String) folderTags.get(k));
				}
			}
		}
		return tags;
	}

	public static String createFolder(Context context, String folderName, String folderTitle) {
		final String projectsFolder = AppEnvironment.getProjectsDir(context);

		File dir = new File(projectsFolder + "/" + folderName);

		// mkdirs returns false when the directory already exists or cannot be created, so an
		// existing name yields an empty string and no title is written.
		boolean result = dir.mkdirs();

		if (result == false) {
			return "";
		}

		saveFolderTitle(context, folderName, folderTitle);
		// Returns the last path element of the new directory, which equals folderName when that
		// name has no slash.
		return dir.getName();
	}

	public static void deleteFolder(Context context, String folderName) {
		final String projectsFolder = AppEnvironment.getProjectsDir(context);
		String path = projectsFolder + "/" + folderName;
		AppUtils.deletePath(path);
	}

	static ArrayList listSubfolders(Context context, String parentName) {
		FilenameFilter fileNameFilter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				File f = new File(AppEnvironment.getProjectsDir(context) + "/" + parentName + "/" + name);
				if (f.isDirectory()) {
					return true;
				}
				return false;
			}
		};

		String path = AppEnvironment.getProjectsDir(context) + "/" + parentName;
		File dir = new File(path);

		String[] strDirs = dir.list(fileNameFilter);
		ArrayList folders = new ArrayList<String>();

		if (strDirs == null) {
			return folders;
		}

		for (String f : strDirs) {
			folders.add(f);
		}

		return folders;
	}

	public static boolean isSameFolder(String path1, String path2) {
		if (new File(path1).exists() == false) {
			return false;
		}
		if (new File(path2).exists() == false) {
			return false;
		}
		// Two existing paths count as the same folder when their folder.dat contents match
		// exactly, so this compares stored titles rather than the paths themselves.
		String id1 = AppUtils.readTextFile(path1 + "/folder.dat");
		String id2 = AppUtils.readTextFile(path2 + "/folder.dat");

		if (id1.compareTo(id2) == 0) {
			return true;
		}
		return false;
	}

	public static String getFolderName(Context context, int index) {
		FilenameFilter fileNameFilter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				File f = new File(AppEnvironment.getProjectsDir(context) + "/" + name);
				if (f.isDirectory()) {
					return true;
				}
				return false;
			}
		};

		final File dir = new File(AppEnvironment.getProjectsDir(context));
		String[] strDirs = dir.list(fileNameFilter);

		if (strDirs == null) {
			return null;
		}

		// index picks from File.list order, which java.io.File does not promise to be sorted.
		return strDirs[index];
	}

	static Drawable getCurrentFolderIcon(Context context) {
		final String projectsFolder = AppEnvironment.getProjectsDir(context);
		return FolderUtils.getFolderIcon(context, projectsFolder);
	}

	/**
	 * Lookup goes in three steps: a resource id from icon.id, then icon.png decoded as a bitmap,
	 * then that file's raw bytes passed to BinXmlDrawables.loadDrawable. A missing icon.png ends
	 * the search with null.
	 */
	static Drawable getFolderIcon(Context context, String folderPath) {
		// try id first
		int resId = getIconResId(context, folderPath);
		if (resId != 0) {
			Drawable dr = context.getResources().getDrawable(resId);
			if (dr != null) {
				return dr;
			}
		}

		// try icon.png
		final String iconPath = folderPath + "/icon.png";
		final File iconFile = new File(iconPath);

		if (iconFile.exists() == false) {
			return null;
		}

		// decodeFile returns null for bytes it cannot read as an image, which is what sends the
		// file on to the last step.
		final Bitmap bitmap = BitmapFactory.decodeFile(iconPath);
		if (bitmap != null) {
			return new BitmapDrawable(null, bitmap);
		}

		// finally try decoding the raw file bytes
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(iconFile);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
				baos.write(buffer, 0, len);
			}
			byte[] image = baos.toByteArray();
			return BinXmlDrawables.loadDrawable(context, image);
		} catch (Throwable th) {
			return null;
		} finally {
			closeQuietly(inputStream);
		}

	}

	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (Throwable th) {
		}
	}

	static int getIconResId(Context context, String folderPath) {
		// A null read yields 0, and text that is not a plain integer also yields 0, which
		// getFolderIcon treats as no resource.
		String data = AppUtils.readTextFile(folderPath + "/icon.id");
		if (data == null) {
			return 0;
		}
		try {
			int iconId = Integer.parseInt(data);
			return iconId;
		} catch (Throwable th) {
			return 0;
		}
	}

	static String getFolderTitle(Context ctx, String folderId) {
		String title = AppUtils.readTextFile(AppEnvironment.getProjectsDir(ctx) + "/" + folderId + "/folder.dat");

		// Falls back to the folder id when folder.dat is missing or empty, so an untitled folder
		// shows its directory name.
		if (title == null) {
			return folderId;
		} else {
			if (title.length() == 0)
				return folderId;
		}
		return title;
	}

	/**
	 * A folder counts as empty when it has no subdirectories; plain files such as folder.dat or
	 * icon.png don't count, and a missing folder also reports empty.
	 */
	public static boolean isFolderEmpty(Context context, String folderId) {
		final String folderPath = AppEnvironment.getProjectsDir(context) + "/" + folderId;
		final File dir = new File(folderPath);

		FilenameFilter fileNameFilter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				File f = new File(folderPath + "/" + name);
				if (f.isDirectory()) {
					return true;
				}
				return false;
			}
		};

		String[] strDirs = dir.list(fileNameFilter);
		if (strDirs == null || strDirs.length == 0) {
			return true;
		}

		return false;
	}

	private static ArrayList loadSortOrder(Context context, String folderId) {
		String folderPath;
		// A null or empty folderId means the projects root itself.
		if (folderId == null || folderId.length() == 0) {
			folderPath = AppEnvironment.getProjectsDir(context) + "/";
		} else {
			folderPath = AppEnvironment.getProjectsDir(context) + "/" + folderId + "/";
		}

		File file = new File(folderPath + "sort.dat");

		ArrayList<String> order = null;
		if (file.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				ObjectInputStream ois = new ObjectInputStream(fis);
				order = (ArrayList<String>) ois.readObject();
				ois.close();
			} catch (Exception e) {
				order = null;
			} finally {
				closeQuietly(fis);
			}
		}
		return order;
	}

	public static String nextCustomFolderName(Context context) {
		int count = 1;

		// Tries Custom folder 1, 2 and so on and returns the first name with no existing file;
		// e.g. with folders 1 and 2 present it returns Custom folder 3.
		while (true) {
			String folderName = "Custom folder " + Integer.toString(count);
			StringBuilder sb = new StringBuilder().append(AppEnvironment.getProjectsDir(context)).append("/")
					.append(folderName);
			String folderPath = sb.toString();
			File f = new File(folderPath);

			if (!f.exists()) {
				return folderName;
			}
			count++;
		}
	}

	public static void saveSortOrder(Context context, String folderId, ArrayList documents) {
		String folderPath;
		if (folderId == null || folderId.length() == 0) {
			folderPath = AppEnvironment.getProjectsDir(context) + "/";
		} else {
			folderPath = AppEnvironment.getProjectsDir(context) + "/" + folderId + "/";
		}

		final File file = new File(folderPath + "sort.dat");

		// Writes the list with Java serialization, the format loadSortOrder reads back; write
		// failures are swallowed.
		try {
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
			oos.writeObject(documents);
			oos.close();
		} catch (Throwable ex) {
		}
	}

	static void saveFolderTitle(Context context, String folderName, String folderTitle) {
		AppUtils.writeTextFile(folderTitle, AppEnvironment.getProjectsDir(context) + "/" + folderName + "/folder.dat");
	}

	public static void sortByOrder(final Activity activity, final String folderId, ArrayList documents) {
		final ArrayList savedOrder = FolderUtils.loadSortOrder(activity, folderId);
		Collections.sort(documents, new Comparator() {
			public int compareByOrder(String r1, String r2) {
				int result = 0;

				int pos1 = -1;
				int pos2 = -1;
				if (savedOrder != null) {
					pos1 = savedOrder.indexOf(r1);
					pos2 = savedOrder.indexOf(r2);
				}

				// Names in the saved order sort by saved position, and a name missing from it
				// sorts before any saved name; when neither is saved the newer modification date
				// comes first. E.g. saved order b, a plus a new document c gives c, b, a.
				if ((pos1 == -1) || (pos2 == -1)) {
					if ((pos1 == -1) && (pos2 != -1)) {
						return -1;
					}
					if ((pos1 != -1) && (pos2 == -1)) {
						return 1;
					}
				} else {
					if (pos1 < pos2) {
						return -1;
					} else {
						return 1;
					}
				}

				final Date d1 = ScanDocument.getModifiedDate(activity, folderId, r1);

				final Date d2 = ScanDocument.getModifiedDate(activity, folderId, r2);

				if (d1.getTime() < d2.getTime()) {
					result = 1;
				} else if (d1.getTime() > d2.getTime()) {
					result = -1;
				}
				return result;
			}

			public int compare(Object o1, Object o2) {
				String r1 = (String) o1;
				String r2 = (String) o2;
				return compareByOrder(r1, r2);
			}
		});

		// The sorted list becomes the new saved order, so documents placed first as new keep that
		// place on later sorts.
		FolderUtils.saveSortOrder(activity, folderId, documents);
	}

	static ArrayList listFolderTags(Context context, String parentName) {
		FilenameFilter fileNameFilter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				File f = new File(AppEnvironment.getProjectsDir(context) + "/" + parentName + "/" + name);
				if (f.isDirectory()) {
					return true;
				}
				return false;
			}
		};

		String path = AppEnvironment.getProjectsDir(context) + "/" + parentName;
		File dir = new File(path);

		File[] files = dir.listFiles(fileNameFilter);
		ArrayList tags = new ArrayList<String>();

		if (files == null) {
			return tags;
		}

		for (File oFile : files) {
			// Each document directory's tags file, its path plus ScanDocument.tagsFileSuffix,
			// holds one semicolon-separated line, e.g. work;tax gives work and tax; a tag seen in
			// several documents is kept once.
			String tagLine = AppUtils.readTextFile(oFile.getPath() + ScanDocument.tagsFileSuffix);

			if (tagLine.length() > 0) {
				String[] oldTags = tagLine.split(";");
				for (String tag : oldTags) {
					if (tags.indexOf(tag) == -1) {
						tags.add(tag);
					}
				}
			}
		}

		return tags;
	}

}
