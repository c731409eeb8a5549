/*
 * Lists the device's fonts and applies chosen fonts to TextViews. getFontList merges fonts found
 * in the system font folders with assets under "fonts", which are copied into the app's files
 * folder; each entry is labelled with the name TTFAnalyzer reads from it. sendFonts sends that
 * list as a "deviceFonts" message. setFont stores each view's font values under the view's id, for
 * getFontMap to return later. It also caches one Typeface per file path, starting with
 * Typeface.DEFAULT under "DEFAULT".
 */
package com.optimizely;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FontsManager {
	/**
	 * Maps a view id from the id manager to the last values map given to setFont for that view.
	 */
	private Map<String,Map<String,Object>> fontsNamesByView;
	/**
	 * Typefaces keyed by font file path, so each file is loaded once.
	 */
	private Map<String,Typeface> typefacesByPath;

    private Optimizely optimizely;

	public FontsManager(Optimizely optimizely) {
        this.optimizely = optimizely;
		fontsNamesByView = new HashMap<String,Map<String,Object>>();
		typefacesByPath = new HashMap<String,Typeface>();
		typefacesByPath.put("DEFAULT", Typeface.DEFAULT);
	}

	/**
	 * If listing the fonts throws IOException, the stack trace is printed and no message is sent.
	 */
	public void sendFonts() {
		try {
			Map<String,Object> message = new HashMap<String,Object>();
			message.put("action", "deviceFonts");
			message.put("fonts", getFontList());
			optimizely.sendMap(message);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Local entries are added last, so they replace system entries with the same path. The path
	 * becomes "fontName" and the read name becomes "fontLabel", so a "fontName" sent out is a path
	 * that setFont can load.
	 */
	private List<Map<String,String>> getFontList() throws IOException {
		Map<String,String> fonts = getSystemFonts();
		Map<String,String> localFonts = findLocalFonts(optimizely.getCurrentContext().getAssets(),"fonts");
		fonts.putAll(localFonts);
		List<Map<String,String>> fontList = new ArrayList<Map<String,String>>();
		for (Map.Entry<String, String> entry : fonts.entrySet()) {
			fontList.add(newFont(entry.getValue(),entry.getKey()));
		}
		return fontList;
	}

	private Map<String,String> newFont(String fontLabel, String fontName) {
		Map<String,String> font = new HashMap<String,String>();
		font.put("fontLabel",fontLabel);
		font.put("fontName", fontName);
		return font;
	}


	/**
	 * Keys are paths such as files dir + "/fonts/a.ttf". An empty asset folder yields an empty map.
	 */
	private Map<String,String> findLocalFonts(AssetManager assetManager, String path) throws IOException {
		TTFAnalyzer ttfAnalyzer = new TTFAnalyzer();
		String[] assets=assetManager.list(path);
		Map<String,String> localFonts = new HashMap<String,String>();
		for (int i=0; i<assets.length; i++) {
			String childPath = getPath(path, assets[i]);
			// The map key is the copy's path rather than the asset path, because
			// Typeface.createFromFile in setFont needs a real file. A copy that already exists is
			// reused as it is.
			String fontFilename = optimizely.getCurrentContext().getFilesDir()+"/"+childPath;
			File file = new File(fontFilename);
			//Bundle resources cannot be opened as files, so each is copied to one.
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				InputStream asset = assetManager.open(childPath);
				OutputStream copy = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				for (int n; (n = asset.read(buffer)) > 0; ) {
					copy.write(buffer, 0, n);
				}
				asset.close();
				copy.close();
			}
			// The font name is read from the asset stream, not from the copied file.
			InputStream inputStream = optimizely.getCurrentContext().getAssets().open(childPath);
			String ttfFontName = ttfAnalyzer.getTtfFontName(inputStream);
			localFonts.put(fontFilename, ttfFontName);
		}

		return localFonts;

	}

	private String getPath(String path,
			String asset) {
		return path+"/"+asset;
	}


	private static final String[] fontdirs = {"/system/fonts", "/system/font"};

	/**
	 * Files that cannot be opened are skipped. So are files for which the analyzer returns null.
	 */
	private Map<String,String> getSystemFonts() {
		Map<String,String> fonts = new HashMap<String,String>();
		TTFAnalyzer analyzer = new TTFAnalyzer();
		for(String fontdir : fontdirs) {
			File dir = new File(fontdir);
			if(dir.exists()) {
				File[] filelist = dir.listFiles();
				if(filelist != null) {
					for(File file : filelist) {
						try {
							String fontname = analyzer.getTtfFontName(new FileInputStream(file));
							if (fontname != null) fonts.put(file.getAbsolutePath(), fontname);
						} catch (FileNotFoundException e) {
						}
					}
				}
			}
		}

		return fonts;
	}

	/**
	 * Returns the stored map itself if the view has one. Otherwise it returns a new default of
	 * "DEFAULT" at point size 14, stored as an Integer.
	 */
	public Map<String,Object> getFontMap(TextView textView) {
		String id = optimizely.getIdManager().getOptimizelyId(textView);
		if (fontsNamesByView.containsKey(id)) {
			return fontsNamesByView.get(id);
		}
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("fontName", "DEFAULT");
		map.put("pointSize",14);
		return map;
	}

	/**
	 * A JSONObject becomes a new map with "pointSize" as a Float. Any other value is cast and
	 * returned as is.
	 */
	private static Map<String,Object> toTypefaceMap(Object m) throws JSONException {
		Map<String,Object> typeface;
		if(m instanceof  JSONObject) {
			typeface = new HashMap<String, Object>();
			JSONObject jm = (JSONObject) m;
			String fontName = jm.getString("fontName");
			Float pointSize = new Float(jm.getDouble("pointSize"));
			typeface.put("fontName",fontName);
			typeface.put("pointSize",pointSize);
		} else {
			typeface = (Map<String,Object>)m;
		}
		return typeface;
	}

	public void setFont(TextView textView, Map values) {
		Log.e("TA", String.format("%s",values));
		String optimizelyId = optimizely.getIdManager().getOptimizelyId(textView);
		fontsNamesByView.put(optimizelyId,values);
		String fontName = (String)values.get("fontName");
		// "DEFAULT" is already cached, so it maps to Typeface.DEFAULT without reading a file.
		if (!typefacesByPath.containsKey(fontName)) {
			Typeface typeface = Typeface.createFromFile(fontName);
			typefacesByPath.put(fontName,typeface);
		}
		textView.setTypeface(typefacesByPath.get(fontName));
	}
}
