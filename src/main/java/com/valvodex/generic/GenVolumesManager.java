/*
 * Keeps the puzzle library on internal storage and in memory. A Family holds an ordered list of
 * volume ids, each Volume holds its puzzle ids plus purchase, progress and display data, and each
 * Puzzle reads its definition and save XML lazily. Every object lives in its own file at a path
 * built from its id, and the singleton reads and writes these through getObjectAtPath and
 * addObjectAtPath, which pick the format from the object type or file extension and keep
 * soft-referenced copies in a shared cache. Model setters write their whole object back when a
 * value changes. The singleton also keeps current and playing ids, persists the playing ones, and
 * watches the playing puzzle's save directory to recompute progress on the main thread.
 */
package com.valvodex.generic;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.acra.ACRA;
import org.w3c.dom.Document;

/**
 * Manager for volumes and puzzles.
 * Singleton.
 */
public final class GenVolumesManager {
	
    /**
     * Passed to calculateObjectPath for the family; the FAMILY type ignores the id, so the result
     * is always the family name followed by library.dat.
     */
    private static final String FAMILY_ID = "com.valvodex.generic.family";
    /**
     * Suffix of the weekly bonus volume id; calculateObjectRootPath also tests for it so the bonus
     * volume always lands in volume group "0".
     */
    private static final String WEEKLY_BONUS_SUFFIX_ID = "WeeklyBonus";
    /**
     * Used when no sort key was stored; it names the Volume field index, which getFilteredVolumes
     * reads by reflection.
     */
    private static final String DEFAULT_SORT_KEY = "index";
    /**
     * Device bits tested against a puzzle's mask: a puzzle fits a volume when the puzzle mask AND
     * the volume's puzzlesMask is non-zero, so a mask of 0x3 fits both phones and tablets.
     */
    public static final int PHONE_MASK = 0x1;
    public static final int TABLET_MASK = 0x2;
    /**
     * 24 * 60 * 60 * 1000 milliseconds, used by Family.isNew and Volume.getIsNew.
     */
    public static final long MILIS_PER_DAY = 86400000;
    /**
     * Seven days in milliseconds, the window in which getIsNew reports a previewed volume as new.
     */
    public static final long MILIS_PER_WEEK = 604800000;
    
    /**
     * Loaded once at class initialisation from the app resources; getDifficulty indexes it with
     * the puzzle's difficulty number.
     */
    private static final TypedArray PuzzleDifficulty = GenericApplication.getAppResources().obtainTypedArray(R.array.difficulties);


    /**
     * The volume.
     */
    public class Volume implements Serializable {
    	private static final long serialVersionUID = 1;
        private String volumeId;
        private String name;
        private String info;
        private String price;
        /**
         * Guarded by synchronizing on the list object itself; getPuzzleIds hands out copies so
         * callers never iterate it without the lock.
         */
        private volatile ArrayList<String> puzzleIds;
        private float progress;
        private int completed;
        /**
         * Number of listed puzzles whose mask fits this device; 0 is treated as not yet counted by
         * getAvailablePuzzlesCount.
         */
        private int availablePuzzlesCount;
        /**
         * Fallback shown by getPuzzlesCount while the puzzle list or the available count is empty.
         */
        private int infoPuzzlesCount;
        private String puzzlesInfo;
        private Date date;
        private Date previewDate;
        private Date catalogDate;
        private Date updateDate;
        /**
         * Device bit taken from isDeviceTablet at creation or load; it is not stored, so a
         * restored volume always matches the device it is loaded on.
         */
        private int puzzlesMask;
        /**
         * Storage paths derived from the volume id; both the constructor and readObject compute
         * them and neither writes them to the file.
         */
        private String volumePath;
        private String largePath;
        private String smallPath;
        private String volumeUrl;
        private String infoUrl;
        private String largeUrl;
        private String smallUrl;
        /**
         * Number after the last dot of the id, or -1 when that tail is not an integer, as with the
         * bonus id ending in WeeklyBonus.
         */
        private int index;
        private boolean tabletOnly;
        private boolean isPurchased;
        private boolean isFree;
        private boolean isStarted;
        private boolean isHidden;
        /**
         * Serialization hook: the stream holds one HashMap built by writeObject, so the key names
         * define the file format. Missing Float or Integer keys make the unboxing throw, which
         * getObjectAtPath turns into a null volume; isHidden and catalogDate have defaults when
         * absent.
         */
        private void readObject(java.io.ObjectInputStream stream) throws IOException, ClassNotFoundException {
            @SuppressWarnings("unchecked")
			HashMap<String, Object> dict = (HashMap<String, Object>)stream.readObject();
            name = (String)dict.get("name");
            info = (String)dict.get("info");
            price = (String)dict.get("price");
            volumeId = (String)dict.get("volumeId");
            // The stored list becomes the live list and therefore the lock object used by every
            // puzzle id access.
            puzzleIds = (ArrayList<String>)dict.get("puzzles");
            progress = ((Float)dict.get("progress")).floatValue();
            completed = ((Integer)dict.get("completed")).intValue();
            availablePuzzlesCount = ((Integer)dict.get("availablePuzzlesCount")).intValue();
            infoPuzzlesCount = ((Integer)dict.get("infoPuzzlesCount")).intValue();
            puzzlesInfo = (String)dict.get("puzzlesInfo");
            date = (Date)dict.get("date");
            previewDate = (Date)dict.get("previewDate");
            updateDate = (Date)dict.get("updateDate");
            // The device mask is not part of the map, so it is recomputed from the current device
            // on every load.
            puzzlesMask = GenAppUtils.isDeviceTablet() ? TABLET_MASK : PHONE_MASK;
            catalogDate = (Date)dict.get("catalogDate");
            if(catalogDate == null) {
                catalogDate = new Date(0);
            }
            isHidden = dict.get("isHidden") != null ? (((Boolean)dict.get("isHidden")).booleanValue()) : false;
            // Paths are recomputed from the id rather than read from the map.
            volumePath = sharedManager.calculateObjectPath(volumeId, ObjectType.VOLUME);
            smallPath = sharedManager.calculateObjectPath(volumeId, ObjectType.SMALL);
            largePath = sharedManager.calculateObjectPath(volumeId, ObjectType.LARGE);
            volumeUrl = (String)dict.get("volumeUrl");
            infoUrl = (String)dict.get("infoUrl");
            smallUrl = (String)dict.get("smallUrl");
            largeUrl = (String)dict.get("largeUrl");
            // For id "pkg.family.1205" the text after the last dot is "1205", giving index 1205;
            // with no dot the whole id is parsed, and any non-numeric text falls into the catch
            // and gives -1.
            try {
                int dotIndex = volumeId.lastIndexOf(".");
                index = Integer.parseInt(volumeId.substring(dotIndex + 1));
            } catch(Exception e) {
                index = -1;
            }
            // The stored state string must equal the value GenAppSecurity.MD5 returns for the
            // device id, volume id, the four flags in this order and every puzzle id appended
            // together; a mismatch, a missing key or any exception leaves state false.
            boolean state = false;
            try {
                tabletOnly = ((Boolean)dict.get("flag1")).booleanValue();
                isPurchased = ((Boolean)dict.get("flag2")).booleanValue();
                isFree = ((Boolean)dict.get("flag3")).booleanValue();
                isStarted = ((Boolean)dict.get("flag4")).booleanValue();
                String stateStr = (String)dict.get("state");
                StringBuilder b = new StringBuilder();
                b.append(GenAppSecurity.getDeviceId());
                b.append(volumeId);
                b.append(tabletOnly);
                b.append(isPurchased);
                b.append(isFree);
                b.append(isStarted);
                for(String pid : puzzleIds) {
                    b.append(pid);
                }
                state = stateStr.equals(GenAppSecurity.MD5(b.toString()));
            } catch(Exception e) {
                state = false;
            }
            // On a failed check the puzzle list, progress, completed count, purchase, free and
            // started flags, available count and date are reset, so the volume restores as empty
            // and unpurchased; texts, URLs and tabletOnly keep their loaded values.
            if(!state) {
                puzzleIds = new ArrayList<String>();
            	progress = 0.0f;
            	completed = 0;
                isPurchased = false;
                isFree = false;
            	isStarted = false;
            	availablePuzzlesCount = 0;
            	date = new Date(0);
            }
            // If any listed puzzle has no puzzle.dat on disk the whole list is dropped, which
            // getIsMissing then reports for free or purchased volumes.
            for(int i=0; i<puzzleIds.size(); i++) {
                String puzzlePath = sharedManager.calculateObjectPath(puzzleIds.get(i), ObjectType.PUZZLE);
                if(!sharedManager.hasObjectAtPath(puzzlePath)) {
                    puzzleIds = new ArrayList<String>();
                    break;
                }
            }
        }

        /**
         * Builds the map readObject expects while holding the puzzleIds lock, so the stored list
         * and the value computed over it agree; index is written as well, but readObject derives
         * it from the id again.
         */
        private void writeObject(java.io.ObjectOutputStream stream) throws IOException {
            HashMap<String, Object> dict = new HashMap<String, Object>();
            synchronized(puzzleIds) {
	            dict.put("name", name);
	            dict.put("info", info);
	            dict.put("price", price);
	            dict.put("volumeId", volumeId);
	            dict.put("puzzles", puzzleIds);
	            dict.put("progress", progress);
	            dict.put("completed", completed);
	            dict.put("availablePuzzlesCount", availablePuzzlesCount);
	            dict.put("infoPuzzlesCount", infoPuzzlesCount);
	            dict.put("puzzlesInfo", puzzlesInfo);
	            dict.put("date", date);
	            dict.put("previewDate", previewDate);
	            dict.put("updateDate", updateDate);
	            dict.put("index", index);
	            dict.put("catalogDate", catalogDate);
	            dict.put("volumeUrl", volumeUrl);
	            dict.put("infoUrl", infoUrl);
	            dict.put("smallUrl", smallUrl);
	            dict.put("largeUrl", largeUrl);
	            dict.put("isHidden", isHidden);
	            dict.put("flag1", tabletOnly);
	            dict.put("flag2", isPurchased);
	            dict.put("flag3", isFree);
	            dict.put("flag4", isStarted);
	            // Uses the same inputs in the same order as the check in readObject. If the value
	            // cannot be computed the map gets no state key, the next load resets the volume,
	            // and the failure goes to ACRA while the rest of the map is still written.
	            try {
                    StringBuilder b = new StringBuilder();
                    b.append(GenAppSecurity.getDeviceId());
                    b.append(volumeId);
                    b.append(tabletOnly);
                    b.append(isPurchased);
                    b.append(isFree);
                    b.append(isStarted);
                    for(String pid : puzzleIds) {
                        b.append(pid);
                    }
                    dict.put("state", GenAppSecurity.MD5(b.toString()));
	            } catch(Exception e) {
	                Log.e("Volume %s failed to save to disk", volumeId);
	                ACRA.getErrorReporter().putCustomData("Custom Action", "Archive volume state");
	                ACRA.getErrorReporter().putCustomData("Volume Id", volumeId);
	                ACRA.getErrorReporter().handleException(e, false);
	            }
            }
            stream.writeObject(dict);
        }


        private Volume() {
        }

        
        /**
         * Creates an empty volume and writes it to volume.dat at once, so later path lookups find
         * it. It starts free (empty price), unpurchased and visible, with date and previewDate set
         * to now and catalog and update dates at epoch 0.
         */
        private Volume(String _volumeId) {
        	volumeId = _volumeId;
        	name =  "";
        	info =  "";
        	price = "";
            puzzleIds = new ArrayList<String>();
            progress = 0.0f;
            completed = 0;
            availablePuzzlesCount = 0;
            infoPuzzlesCount = 0;
            puzzlesInfo = "";
            date = new Date();
            updateDate = new Date(0);
            puzzlesMask = GenAppUtils.isDeviceTablet() ? TABLET_MASK : PHONE_MASK;
            previewDate = new Date();
            catalogDate = new Date(0);
            volumePath = sharedManager.calculateObjectPath(_volumeId, ObjectType.VOLUME);
            smallPath = sharedManager.calculateObjectPath(_volumeId, ObjectType.SMALL);
            largePath = sharedManager.calculateObjectPath(_volumeId, ObjectType.LARGE);
            volumeUrl = null;
            infoUrl = null;
            largeUrl = null;
            smallUrl = null;
            try {
                int dotIndex = _volumeId.lastIndexOf(".");
                index = Integer.parseInt(_volumeId.substring(dotIndex + 1));
            } catch(Exception e) {
                index = -1;
            }
        	tabletOnly = false;
        	isPurchased = false;
        	isFree = true;
        	isStarted = false;
        	isHidden = false;
        	sharedManager.addObjectAtPath(this, volumePath);
        }
        
        /**
         * Volume name.
         * @return The name.
         */
        public String getName() {
            return name;
        }

        /**
         * Set volume name.
         * @param _name Name to set.
         */
        public void setName(String  _name) {
        	// Like the other setters, the whole volume is written back to volume.dat only when the
        	// value actually changes.
        	if(!name.equals(_name)) {
	            name = _name;
	            sharedManager.addObjectAtPath(this,volumePath);
        	}            
        }

        /**
         * Volume information.
         * @return The information.
         */
        public String getInfo() {
            return info;
        }

        /**
         * Set volume information.
         * @param _info Information to set.
         */
        public void setInfo(String  _info) {
        	if(!info.equals(_info)) {
		        info = _info;
		        sharedManager.addObjectAtPath(this,volumePath);
        	}
        }

        /**
         * Puzzles information.
         * @return The information.
         */
        public String getPuzzlesInfo() {
            return puzzlesInfo;
        }

        /**
         * Set puzzles information.
         * @param _puzzlesInfo Information to set.
         */
        public void setPuzzlesInfo(String  _puzzlesInfo) {
        	if(!puzzlesInfo.equals(_puzzlesInfo)) {
        		puzzlesInfo = _puzzlesInfo;
		        sharedManager.addObjectAtPath(this,volumePath);
        	}
        }

        
        /**
         * Volume price.
         * @return The price.
         */
        public String getPrice() {
            return price;
        }

        /**
         * Set price.
         * @param _price Price to set.
         */
        public void setPrice(String  _price) {
        	// An empty price marks the volume free; any non-empty text clears isFree, and both are
        	// saved in the same write.
        	if(!price.equals(_price)) {
		        price = _price;
		        isFree = price.isEmpty();
		        sharedManager.addObjectAtPath(this,volumePath);
        	}
        }

        /**
         * Determines whether a volume thumbnail is available.
         * @return YES if thumbnail is available; otherwise - NO.
         */
        public boolean hasSmallThumbnail() {
        	// check for cached object
        	Object cache = sharedManager.getCachedObject(smallPath);
        	// A cached decoded bitmap already proves the thumbnail exists, so the file is not
        	// read.
        	if(cache != null) return true;
        	// not found in cache, check for data
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds reads only the image header and allocates no pixels; outWidth
            // stays negative when the bytes are not a decodable image.
            options.inJustDecodeBounds = true;
        	byte[] data = sharedManager.getDataAtPath(smallPath);
        	if(data == null) return false;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            return options.outWidth < 0 ? false : true;
        }

        /**
         * Returns volume thumbnail.
         * @return The thumbnail.
         */
        public Bitmap getSmallThumbnail() {
            // Decodes small.png through getObjectAtPath, which caches the bitmap and returns null
            // when the file is absent or cannot be decoded.
            return (Bitmap)sharedManager.getObjectAtPath(smallPath);
        }

        /**
         * Sets volume thumbnail.
         * @param _smallThumbnail The thumbnail to set.
         */
        public void setSmallThumbnail(Bitmap  _smallThumbnail) {
        	// store the bitmap
        	if(_smallThumbnail != null) {
	            // Stored as PNG and cached as the given Bitmap instance.
	            sharedManager.addObjectAtPath(_smallThumbnail, smallPath);
        	} else {
        		// bitmap set to null: remove from cache and from disk
        		sharedManager.removeObjectAtPath(smallPath);
        	}
        }

        /**
         * Sets volume thumbnail.
         * @param data The encoded thumbnail data to set.
         */
        public void setSmallThumbnail(byte[]  data) {
        	// store the encoded image data
        	if(data != null) {
	            // Writes the already encoded bytes unchanged to small.png, without recompressing
	            // them through Bitmap.
	            sharedManager.addDataAtPath(data, smallPath);
        	} else {
        		// bitmap set to null: remove from cache and from disk
        		sharedManager.removeObjectAtPath(smallPath);
        	}
        }
        
        /**
         * Determines whether a volume thumbnail is available.
         * @return YES if thumbnail is available; otherwise - NO.
         */
        public boolean hasLargeThumbnail() {
        	// check for cached object
        	Object cache = sharedManager.getCachedObject(largePath);
        	// Same check as hasSmallThumbnail, applied to large.png.
        	if(cache != null) return true;
        	// not found in cache, check for data
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
        	byte[] data = sharedManager.getDataAtPath(largePath);
        	if(data == null) return false;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            return options.outWidth < 0 ? false : true;        	
        }
        
        /**
         * Returns volume thumbnail.
         * @return The thumbnail.
         */
        public Bitmap getLargeThumbnail() {
            // Decodes large.png on a cache miss; null when absent or undecodable.
            return (Bitmap)sharedManager.getObjectAtPath(largePath);
        }

        /**
         * Sets volume thumbnail.
         * @param _largeThumbnail The thumbnail to set.
         */
        public void setLargeThumbnail(Bitmap  _largeThumbnail) {
        	// store the bitmap
        	if(_largeThumbnail != null) {
	            // Stored as PNG and cached as the given Bitmap instance.
	            sharedManager.addObjectAtPath(_largeThumbnail, largePath);
        	} else {
        		// bitmap set to null: remove from cache and from disk
        		sharedManager.removeObjectAtPath(largePath);
        	}
        }
        
        /**
         * Sets volume thumbnail.
         * @param data The encoded thumbnail data to set.
         */
        public void setLargeThumbnail(byte[]  data) {
        	// store the encoded image data
        	if(data != null) {
	            // Writes the already encoded bytes unchanged to large.png.
	            sharedManager.addDataAtPath(data, largePath);
        	} else {
        		// bitmap set to null: remove from cache and from disk
        		sharedManager.removeObjectAtPath(largePath);
        	}
        }
        
        /**
         * Returns volume visibility on tablets only devices.
         * @return Volume visibility on tablets.
         */
        public boolean getTabletOnly() {
        	return tabletOnly;
        }
        
        /**
         * Sets volume visibility on tablets only devices.
         * @param _tabletOnly Tablet only visibility flag.
         */
        public void setTabletOnly(boolean _tabletOnly) {
        	// Family.getFilteredVolumes reads this flag to hide the volume on phones unless tablet
        	// volumes are enabled in settings.
        	if(tabletOnly != _tabletOnly) {
        		tabletOnly = _tabletOnly;
		        sharedManager.addObjectAtPath(this, volumePath);        		
        	}
        }

        /**
         * Returns purchase state.
         * @return True if the volume is purchased.
         */
        public boolean getIsPurchased() {
        	return isPurchased;
        }
        
        /**
         * Sets volume purchase state. 
         * @param _isPurchased The puchase state.
         */
        public void setIsPurchased(boolean _isPurchased) {
        	// Purchase state is also part of the value computed on each write, and getIsNew and
        	// getIsMissing both read it.
        	if(isPurchased != _isPurchased) {
        		isPurchased = _isPurchased;
		        sharedManager.addObjectAtPath(this, volumePath);
        	}
        }

        /**
         * Returns number of puzzles for volume with puzzle details not available.
         * @return Puzzles count.
         */
        public int getInfoPuzzlesCount() {
        	return infoPuzzlesCount;
        }
        
        /**
         * Sets volume puzzles count without puzzle details.
         * @param _puzzlesCount Puzzles count.
         */
        public void setInfoPuzzlesCount(int _puzzlesCount) {
        	// This count only matters while getPuzzlesCount has no listed or fitting puzzles to
        	// count.
        	if(infoPuzzlesCount != _puzzlesCount) {
        		infoPuzzlesCount = _puzzlesCount;
		        sharedManager.addObjectAtPath(this, volumePath);
        	}
        }

        /**
         * Volume date.
         * @return Volume date.
         */
        public Date getDate() {
            return date;
        }

        /**
         * Set volume date.
         * @param _date Date to set.
         */
        public void setDate(Date  _date) {
        	// A null current date always counts as a change; the new date is stored as given.
        	if(date == null || date.equals(_date) == false) {
		        date = _date;
		        sharedManager.addObjectAtPath(this, volumePath);
        	}
        }

        /**
         * Volume update date.
         * @return Volume update date.
         */
        public Date getUpdateDate() {
            return updateDate;
        }

        /**
         * Set volume update date.
         * @param _updateDate Date to set.
         */
        public void setUpdateDate(Date  _updateDate) {
        	// Same change test as setDate: a null current value always triggers a write.
        	if(updateDate == null || updateDate.equals(_updateDate) == false) {
		        updateDate = _updateDate;
		        sharedManager.addObjectAtPath(this, volumePath);
        	}
        }

        /**
         * Catalog date.
         * @return Catalog date.
         */
        public Date getCatalogDate() {
            return catalogDate;
        }

        /**
         * Set volume catalog date.
         * @param _catalogDate Date to set.
         */
        public void setCatalogDate(Date  _catalogDate) {
    		if(catalogDate == null || catalogDate.equals(_catalogDate) == false) {
    			catalogDate = _catalogDate;
		        sharedManager.addObjectAtPath(this, volumePath);
    		}
        }

        /**
         * Volume url.
         * @return Volume url.
         */
        public String getVolumeUrl() {
            return volumeUrl;
        }

        /**
         * Set volume url.
         * @param _volumeUrl Url to set.
         */
        public void setVolumeUrl(String  _volumeUrl) {
    		// The URL setters share this pattern: a null current URL always triggers a write, and
    		// the argument itself may be null.
    		if(volumeUrl == null || volumeUrl.equals(_volumeUrl) == false) {
    			volumeUrl = _volumeUrl;
		        sharedManager.addObjectAtPath(this, volumePath);
    		}
        }

        /**
         * Info url.
         * @return Info url.
         */
        public String getInfoUrl() {
            return infoUrl;
        }

        /**
         * Set info url.
         * @param _infoUrl Url to set.
         */
        public void setInfoUrl(String  _infoUrl) {
    		if(infoUrl == null || infoUrl.equals(_infoUrl) == false) {
    			infoUrl = _infoUrl;
		        sharedManager.addObjectAtPath(this, volumePath);
    		}
        }

        /**
         * Small thumbnail url.
         * @return Small thumbnail url.
         */
        public String getSmallUrl() {
            return smallUrl;
        }

        /**
         * Set small thumbnail url.
         * @param _smallUrl Url to set.
         */
        public void setSmallUrl(String  _smallUrl) {
    		if(smallUrl == null || smallUrl.equals(_smallUrl) == false) {
    			smallUrl = _smallUrl;
		        sharedManager.addObjectAtPath(this, volumePath);
    		}
        }

        /**
         * Large thumbnail url.
         * @return Large thumbnail url.
         */
        public String getLargeUrl() {
            return largeUrl;
        }

        /**
         * Set large thumbnail url.
         * @param _largeUrl Url to set.
         */
        public void setLargeUrl(String  _largeUrl) {
    		if(largeUrl == null || largeUrl.equals(_largeUrl) == false) {
    			largeUrl = _largeUrl;
		        sharedManager.addObjectAtPath(this, volumePath);
    		}
        }

        /**
         * Hidden state.
         * @return Hidden state.
         */
        boolean getIsHidden() {
            return isHidden;
        }

        /**
         * Set hide flag.
         * @param _isHidden Flag to set.
         */
        void setIsHidden(boolean  _isHidden) {
    		// Package-private; Family.hideVolume and unhideVolume reach it through their own
    		// visibility checks.
    		if(isHidden != _isHidden) {
    			isHidden = _isHidden;
    			sharedManager.addObjectAtPath(this, volumePath);
    		}
        }

        
        /**
         * Volume id.
         * @return Volume id.
         */
        public String getVolumeId() {
            return volumeId;
        }
        
        /**
         * Puzzles completed.
         * @return Puzzles completed.
         */
        public int getCompleted() {
            return completed;
        }

        /**
         * Volume progress.
         * @return Number of solved puzzles devided by total number.
         */
        public float getProgress() {
            return progress;
        }

        /**
         * Volume index.
         * @return Index.
         */
        public int getIndex() {
            return index;
        }
        
        /**
         * Free state.
         * @return Free state.
         */
        public boolean getIsFree() {
            return isFree;
        }
        
        /**
         * Puzzles device mask.
         * @return Puzzles tablet flag.
         */
        public int getPuzzlesMask() {
            return puzzlesMask;
        }
        
        /**
         * Started state.
         * @return Volume started state.
         */
        public boolean getIsStarted() {
            return isStarted;
        }

        /**
         * Preview date.
         * @return Preview date.
         */
        public Date getPreviewDate() {
            return previewDate;
        }

        /**
         * Total number of puzzles.
         * @return Number of puzzles.
         */
        public int getPuzzlesCount() {
        	synchronized(puzzleIds) {
	            // Prefers the count of puzzles fitting this device and falls back to
	            // infoPuzzlesCount when no ids are listed or none fit; with no ids and
	            // infoPuzzlesCount 4 the result is 4. getAvailablePuzzlesCount may load every
	            // puzzle and rewrite volume.dat while this lock is held.
	            return puzzleIds.size() == 0 || getAvailablePuzzlesCount() == 0 ? infoPuzzlesCount : getAvailablePuzzlesCount();
        	}
        }

        /**
         * Returns puzzle ids.
         * @return Array of puzzle ids.
         */
        public ArrayList<String> getPuzzleIds() {
            synchronized(puzzleIds) {
	            // Returns a copy so callers can iterate or modify it without the lock.
	            return new ArrayList<String>(puzzleIds);
        	}
        }
        
        /**
         * Number of puzzles for the current device.
         * @return Number of puzzles.
         */
        public int getAvailablePuzzlesCount() {
            // Zero doubles as not yet counted: getPuzzles loads every listed puzzle, keeps those
            // fitting the device and stores the count, after which volume.dat is written.
            if(availablePuzzlesCount == 0) {
            	availablePuzzlesCount = getPuzzles().size();
		        sharedManager.addObjectAtPath(this, volumePath);
            }
            return availablePuzzlesCount;
        }
        
        /**
         * Returns true if a free or purchased volume has no puzzles.
         * @return True means missing.
         */
        boolean getIsMissing() {
        	synchronized(puzzleIds) {
	        	// A volume the user may open (free or purchased) with an empty id list counts as
	        	// missing, for example after readObject dropped the list because a puzzle file was
	        	// gone.
	        	return (isFree || isPurchased) && puzzleIds.size()==0;
        	}
        }
        
		/**
		 * Returns "new" state for volume.
		 * @return True if new.
		 */
		boolean getIsNew() {
			// Purchased and missing volumes are never shown as new.
			if(isPurchased == true || getIsMissing() == true) {
				return false;
			}
			// Volumes previewed within a day of the family init follow the family's new state
			boolean isNotNew = previewDate.getTime() - sharedManager.getFamily().getInitDate().getTime() < MILIS_PER_DAY;
			// Example: family initialised at noon and volume previewed that evening gives a gap
			// under one day, so the answer follows Family.isNew, which is true only during the
			// first day after initialisation.
			if(isNotNew) {
				return GenVolumesManager.getSharedManager().getFamily().isNew();
			}
        	Date date = new Date();
        	long milis = date.getTime() - previewDate.getTime();
        	// Otherwise a volume is new for a week after its preview date: previewed three days
        	// ago gives about 259200000 ms, less than 604800000, so true.
        	return milis < MILIS_PER_WEEK;
		}
        
        /**
         * Calculates volume progress from progress of each puzzle.
         */
        public void calculateProgress() {
	        // Only puzzles that load and fit this device are counted, because getPuzzles filters
	        // by mask.
	        ArrayList<Puzzle> puzzles = getPuzzles();
	        int puzzlesCompleted = 0;
	        boolean isSomethingStarted = false;
	        for(Puzzle puzzle : puzzles) {
	            // Rounding to whole percent treats a nearly finished puzzle as completed: a
	            // progress of 0.995 gives round(99.5) = 100.
	            if(Math.round(puzzle.getProgress() * 100.0f) == 100) {
	            	puzzlesCompleted++;
	            }
	            // A solved flag or a saved game marks the volume started; getIsSolved may also
	            // delete a save whose cached progress is exactly 0.
	            if(puzzle.getIsSolved() || puzzle.getIsSaved()) {
	                isSomethingStarted = true;
	            }
	        }
	        // Fraction of visible puzzles completed, for example 3 of 12 gives 0.25; with no
	        // puzzles the float division yields NaN.
	        float curProgress = (float)puzzlesCompleted / (float)puzzles.size();
	        // volume.dat is rewritten only when one of the three summary values differs from the
	        // stored one.
	        if(progress != curProgress || completed != puzzlesCompleted || isStarted != isSomethingStarted) {
	        	progress = curProgress;
	        	completed = puzzlesCompleted;
	        	isStarted = isSomethingStarted;
		        sharedManager.addObjectAtPath(this, volumePath);
	        }
        }

        /**
         * Sets one or more puzzles to the volume if exists.
         * @param puzzles Array of puzzles.
         */
        public void setPuzzles(ArrayList<Puzzle> puzzles) {
	        // Replaces the id list in the given order and recounts available puzzles from each
	        // puzzle's mask; a null argument leaves the list empty.
	        synchronized(puzzleIds) {
		        ArrayList<String> oldArray = new ArrayList<String>(puzzleIds);
		        puzzleIds.clear();
		        availablePuzzlesCount = 0;
		        if(puzzles != null) {
	            	for(Puzzle puzzle : puzzles) {
	            		puzzleIds.add(puzzle.getPuzzleId());
	            		if((puzzle.getMask() & puzzlesMask) != 0) {
	                    	availablePuzzlesCount++;
	            		}
	            	}
		        }
	            // Puzzles that were listed before but not now are removed through Puzzle.delete;
	            // ids whose puzzle.dat cannot be loaded are skipped.
	            for(String puzzleId : oldArray) {
	            	if(puzzleIds.contains(puzzleId) == false) {
	                    String puzzlePath = sharedManager.calculateObjectPath(puzzleId, ObjectType.PUZZLE);
	                    Puzzle puzzle = (Puzzle)sharedManager.getObjectAtPath(puzzlePath);
	                    if(puzzle != null) {
	                    	puzzle.delete();
	                    }
	            	}
	            }
	            sharedManager.addObjectAtPath(this, volumePath);
        	}
        }
        
        /**
         * Sets one or more puzzles to the volume if exists.
         * @param puzzleIds1 Array of puzzle ids.
         * @param puzzleMasks1 Array of puzzle masks.
         */
        public void setVolumeWithPuzzlesId(ArrayList<String> puzzleIds1, ArrayList<Integer> puzzleMasks1) {
	        // Same replacement as setPuzzles, from two parallel lists: puzzleMasks1.get(i) belongs
	        // to puzzleIds1.get(i), so a shorter mask list makes the loop throw
	        // IndexOutOfBoundsException. Example: masks [1, 3, 2] on a phone (mask 1) give an
	        // available count of 2.
	        synchronized(puzzleIds) {
		        int oldPuzzlesCount = puzzleIds.size();
		        // remember old puzzles
		        ArrayList<String> oldArray = new ArrayList<String>(puzzleIds);
		        puzzleIds.clear();
		        availablePuzzlesCount = 0;
	            for(int i=0; i<puzzleIds1.size(); i++) {
		            puzzleIds.add(puzzleIds1.get(i));
		            if((puzzleMasks1.get(i) & puzzlesMask) != 0) {
		                availablePuzzlesCount++;
		            }
	            }
		        // With no previous puzzles there is nothing to delete.
		        if(oldPuzzlesCount > 0) {
		            // Delete removed puzzles
		            for(String puzzleId : oldArray) {
		            	if(puzzleIds.contains(puzzleId) == false) {
		                    String puzzlePath = sharedManager.calculateObjectPath(puzzleId, ObjectType.PUZZLE);
		                    Puzzle puzzle = (Puzzle)sharedManager.getObjectAtPath(puzzlePath);
		                    Log.d("PARSER short remove puzzle %s", puzzlePath);
		                    if(puzzle != null) {
		                    	puzzle.delete();
		                    }
		            	}
		            }
		        }
		        sharedManager.addObjectAtPath(this, volumePath);
        	}
        }
        
        /**
         * Returns loaded puzzles.
         * @return Array of puzzles.
         */
        public ArrayList<Puzzle> getPuzzles() {
	        // Loads each listed puzzle from the cache or disk and keeps only those fitting this
	        // device, so puzzles that fail to load drop out of the result without an error.
	        synchronized(puzzleIds) {
		        ArrayList<Puzzle> array = new ArrayList<Puzzle>(puzzleIds.size());
		        for(String puzzleId : puzzleIds) {
		            String puzzlePath = sharedManager.calculateObjectPath(puzzleId, ObjectType.PUZZLE);
		            Puzzle puzzle = (Puzzle)sharedManager.getObjectAtPath(puzzlePath);
		            if(puzzle != null && (puzzle.getMask() & puzzlesMask) != 0) {
		                array.add(puzzle);
		            }
		        }
		        // Keeps the stored available count equal to what actually loaded and writes the
		        // volume if it differed, which getAvailablePuzzlesCount relies on.
		        if(array.size() != availablePuzzlesCount) {
		        	availablePuzzlesCount = array.size();
		            sharedManager.addObjectAtPath(this, volumePath);
		        }
		        return array;
        	}
        }

        /**
         * The index counts only visible puzzles (loaded and fitting the device), the same
         * numbering getPuzzles uses; the range check uses the raw id count, so an index past the
         * visible ones ends the loop with null. Example: ids [a, b, c] with b unloadable, index 1
         * returns c.
         */
        public Puzzle getPuzzleAtIndex(int index) {
	        synchronized(puzzleIds) {
		        if(index >= 0 && index < puzzleIds.size()) {
		        	int i = 0;
		        	for(String puzzleId : puzzleIds) {
		                String puzzlePath = sharedManager.calculateObjectPath(puzzleId, ObjectType.PUZZLE);
		                Puzzle puzzle = (Puzzle)sharedManager.getObjectAtPath(puzzlePath);
		                if(puzzle != null && (puzzle.getMask() & puzzlesMask) != 0) {
		                	if(i == index) return puzzle;
		                	i++;
		                }
		        	}
		        }
		        return null;
        	}
        }

        /**
         * Inverse of getPuzzleAtIndex with the same visible-only numbering; null, unknown,
         * unloadable or non-fitting ids give -1.
         */
        public int getPuzzleIndexWithId(String puzzleId) {
        	if(puzzleId == null) return -1;
	        synchronized(puzzleIds) {
	        	int i = 0;
	        	// make search always for non null id
	        	for(String cmpPuzzleId : puzzleIds) {
	                String puzzlePath = sharedManager.calculateObjectPath(cmpPuzzleId, ObjectType.PUZZLE);
	                Puzzle puzzle = (Puzzle)sharedManager.getObjectAtPath(puzzlePath);
	                if(puzzle != null && (puzzle.getMask() & puzzlesMask) != 0) {
	                	if(puzzle.getPuzzleId().equals(puzzleId))
	                		return i;
	                	i++;
	                }
	        	}
        	}
        	return -1;
        }
	}
    
    /**
     * The puzzle in volume.
     */
    public class Puzzle implements Serializable {
    	private static final long serialVersionUID = 1;
        private int mask;
        private int dots;
        private String puzzleId;
        private String size;
        private String variant;
        private String model;
        private String name;
        private int difficulty;
        private String cafPath;
        private String savePath;
        private String guiPath;
        private String queuePath;
        /**
         * Protected so BonusPuzzle can write itself to the same puzzle.dat after its dates are
         * set.
         */
        protected String puzzlePath;
        /**
         * Derived from save.xml by setSaveInfo; null means not read yet, and resetSave sets them
         * back to null to force a reread.
         */
        private Boolean solvedValue;
        private Boolean savedValue;
        private Integer timeValue;
        /**
         * Result of calculateProgress, null until the first getProgress call.
         */
        private Float progressValue;
        /**
         * Previews built from caf and save by the progress calculator and kept until resetSave.
         */
        private Bitmap largeThumbnail;
        private Bitmap smallThumbnail;
        

        /**
         * Only id and mask are stored. Paths are rebuilt from the id, the descriptive fields come
         * from parsing caf.xml with GenXmlParser, and every save-derived value starts null so it
         * is read lazily.
         */
        private void readObject(java.io.ObjectInputStream stream) throws IOException, ClassNotFoundException {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> dict = (HashMap<String, Object>)stream.readObject();
            puzzleId = (String)dict.get("puzzleId");
            mask = (Integer)dict.get("mask");
            solvedValue = null;
            savedValue = null;
            timeValue = null;
            progressValue = null;
            largeThumbnail = null;
            smallThumbnail = null;
            puzzlePath = sharedManager.calculateObjectPath(puzzleId, ObjectType.PUZZLE);
            cafPath = sharedManager.calculateObjectPath(puzzleId, ObjectType.CAF);
            savePath = sharedManager.calculateObjectPath(puzzleId, ObjectType.SAVE);
            guiPath = sharedManager.calculateObjectPath(puzzleId, ObjectType.GUI);
            queuePath = sharedManager.calculateObjectPath(puzzleId, ObjectType.QUEUE);
            try {
                // caf.xml is loaded through getObjectAtPath, so deserializing a puzzle also reads
                // and caches its definition; a missing caf makes getBytes throw on null, leaving
                // size, variant, model and name null with difficulty and dots 0.
                String caf = (String)sharedManager.getObjectAtPath(cafPath);
                ByteArrayInputStream stream1 = new ByteArrayInputStream(caf.getBytes("UTF-8"));
                GenXmlParser.PuzzleInfoData data = GenXmlParser.getSharedParser().puzzleInfoParser(stream1);
                size = data.getPuzzleSize();
                variant = data.getPuzzleVariant();
                model = data.getPuzzleModel();
                name = data.getPuzzleName();
                difficulty = 0;
                // An empty difficulty or dots string means 0; non-numeric text throws into the
                // catch and leaves the fields after it at their defaults.
                if(data.getPuzzleDifficulty().length() > 0) {
                    difficulty = Integer.parseInt(data.getPuzzleDifficulty());
                }
                dots = 0;
                if(data.getPuzzleDots().length() > 0) {
                    dots = Integer.parseInt(data.getPuzzleDots());
                }
            } catch(Exception e) {
                Log.w("Cannot parse CAF for puzzle %s", puzzleId);
            }
        }

        /**
         * Writes only id and mask, the two keys readObject reads back.
         */
        private void writeObject(java.io.ObjectOutputStream stream) throws IOException {
            HashMap<String, Object> dict = new HashMap<String, Object>();
            dict.put("puzzleId", puzzleId);
            dict.put("mask", mask);
            stream.writeObject(dict);
        }


        private Puzzle() {
        }
        
        /**
         * Writes puzzle.dat and caf.xml at once with caching off, so any cached copies are dropped
         * and the next lookup reads both files back from disk.
         */
        private Puzzle(String caf, GenPuzzleInfo puzzleInfo) {
        	puzzleId = puzzleInfo.puzzleId;
            size = puzzleInfo.puzzleSize;
            mask = puzzleInfo.mask;
            variant = puzzleInfo.puzzleIdVariant;
            model = puzzleInfo.puzzleModel;
            name = puzzleInfo.puzzleName;
            difficulty = 0;
            // Difficulty and dots arrive as strings; empty means 0, and non-numeric text throws
            // NumberFormatException out of the constructor before anything is written.
            if(puzzleInfo.puzzleDifficulty.length() > 0) {
                difficulty = Integer.parseInt(puzzleInfo.puzzleDifficulty);
            }
            dots = 0;
            if(puzzleInfo.puzzleDots.length() > 0) {
                dots = Integer.parseInt(puzzleInfo.puzzleDots);
            }
            solvedValue = null;
            savedValue = null;
            timeValue = null;
            progressValue = null;
            largeThumbnail = null;
            smallThumbnail = null;
            puzzlePath = sharedManager.calculateObjectPath(puzzleId, ObjectType.PUZZLE);
            cafPath = sharedManager.calculateObjectPath(puzzleId, ObjectType.CAF);
            savePath = sharedManager.calculateObjectPath(puzzleId, ObjectType.SAVE);
            guiPath = sharedManager.calculateObjectPath(puzzleId, ObjectType.GUI);
            queuePath = sharedManager.calculateObjectPath(puzzleId, ObjectType.QUEUE);
            sharedManager.addObjectAtPath(this, puzzlePath, false);
            sharedManager.addObjectAtPath(caf, cafPath, false);
        }
        
        /**
         * Sets state from save.xml file.
         */
        private void setSaveInfo() {
        	// savePath is recomputed from the id before the file is read.
        	savePath = sharedManager.calculateObjectPath(puzzleId, ObjectType.SAVE);
        	String save = this.getSave();
        	// No save file means an unplayed puzzle: not solved, not saved, time 0.
        	if(save == null) {
        		solvedValue = false;
        		savedValue = false;
        		timeValue = 0;
        		return;
        	}
            ArrayList<String> info = new ArrayList<String>();
            try {
            	// Three entries of the parsed list are read: elapsed time, solved flag and saved
            	// marker. Example: ["125", "true", "Y"] gives time 125, solved and saved; a marker
            	// of "N" in any case means no saved game. Fewer entries or a non-numeric time fall
            	// into the catch.
            	info = GenInAppPurchaseManager.saveInfoParser(save);
	            timeValue = Integer.parseInt(info.get(0));
	            // Boolean.parseBoolean returns true only for "true", ignoring case; any other text
	            // reads as unsolved.
	            solvedValue = Boolean.parseBoolean(info.get(1));
	            if(info.get(2).equalsIgnoreCase("N")) {
	                savedValue = false;
	            } else {
	                savedValue = true;
	            }
            } catch(Exception e) {
            	// Reset but not delete now.
        		solvedValue = false;
        		savedValue = false;
        		timeValue = 0;
	    		Log.w("Puzzle save info parse error %s. *** All save properties are reset.", e.getMessage());
            }
        }
        
        /**
         * Clears every derived value so the next getter rereads save.xml and regenerates previews;
         * the files are not touched.
         */
        private void resetSave() {
    		solvedValue = null;
    		savedValue = null;
    		timeValue = null;
    		progressValue = null;
    		largeThumbnail = smallThumbnail = null;
        }
        
        /**
         * Removes puzzle.dat and its cache entry, then walks up the puzzle's directory path one
         * component per step while GenAppUtils.removeDataDir reports success, passing true only
         * for the first directory. Example: "<family>/puzzles/1234/123456" is tried first, then
         * "<family>/puzzles/1234".
         */
        public void delete() {
            sharedManager.removeObjectAtPath(puzzlePath);
            String dirPath = sharedManager.calculateObjectRootPath(puzzleId, ObjectType.PUZZLE);
            boolean cleanLast = true;
            // Clean empy subdirs
            while(GenAppUtils.removeDataDir(dirPath, cleanLast)) {
            	// next parent dir
            	int offset = dirPath.lastIndexOf(File.separator);
            	dirPath = dirPath.substring(0, offset);
            	cleanLast = false;
            }
        }
        
        /**
         * Deletes the save, GUI and queue XML files and forgets derived state, returning the
         * puzzle to unplayed; puzzle.dat and caf.xml stay.
         */
        public void clear() {
            sharedManager.removeObjectAtPath(savePath);
            sharedManager.removeObjectAtPath(guiPath);
            sharedManager.removeObjectAtPath(queuePath);
            resetSave();
        }
        
        
        private String generateSize() {
            return size;
        }

        /**
         * Calculates puzzle progress.
         */
        private void calculateProgress() {
        	// Order matters: a solved flag gives 1.0 before the saved check, an unsaved puzzle
        	// gives 0 without asking the calculator, and only a saved, unsolved puzzle has its caf
        	// and save passed to the registered IPuzzleProgressCalculator. No calculator or any
        	// exception gives 0.
        	try {
        		if(hasSolvedFlag()) {
        			progressValue = Float.valueOf(1.0f);
        		} else if(getIsSaved() == false) {
        			progressValue = Float.valueOf(0.0f);
        		} else if(sharedManager.getPuzzleProgressCalculator() != null) {
        			String caf = getCaf();
        			String save = getSave();
        			progressValue = sharedManager.getPuzzleProgressCalculator().
        				calculatePuzzleProgress(caf, save);
        		} else {
        			progressValue = Float.valueOf(0.0f);
        		}
        	} catch(Exception e) {
        		// mark progress as 0 on failure
        		Log.w("Volumes Manager: calculateProgress for puzzle %s failed with error: %s", 
        				this.getPuzzleId(), e.getMessage());
           	 	progressValue = 0.0f;
        	}
        }
        
        /**
         * Builds both previews in one calculator call, reading the returned array as [0] small and
         * [1] large. Both stay null for a puzzle neither saved nor solved, when caf or save is
         * missing, without a calculator, or on any exception.
         */
        private void generateThumbnails() {
        	try {
        		String caf = getCaf();
        		String save = getSave();
        		if(caf == null || save == null) {
        			largeThumbnail = smallThumbnail = null;
        		} else if(hasSolvedFlag() == false && getIsSaved() == false) {
       			largeThumbnail = smallThumbnail = null;
	            } else if (sharedManager.getPuzzleProgressCalculator() != null) {
       			Bitmap[] bitmaps = sharedManager.getPuzzleProgressCalculator().
	        				generatePuzzleThumbnails(caf, save);
		        smallThumbnail = bitmaps[0];
		        largeThumbnail = bitmaps[1];
        		} else {
          		Log.w("Volumes Manager: generateThumbnails for puzzle %s failed with error: ProgressCalculator=null", 
        				this.getPuzzleId());
        			largeThumbnail = smallThumbnail = null;
        		}
        	} catch(Exception e) {
	    		// The full stack trace is folded into the warning text.
	    		StringWriter sw = new StringWriter();
	    		PrintWriter spw = new PrintWriter(sw, true);
	    		e.printStackTrace(spw);
	    		String diagnostic = String.format("Puzzle preview for %s failed\nException %s\n%s\n%s", 
	    				this.getPuzzleId(), e.getClass().getName(), e.getMessage(), sw.toString());
        		Log.w("Volumes Manager: generateThumbnails for puzzle %s failed with error: %s", 
        				this.getPuzzleId(), diagnostic);
          		largeThumbnail = smallThumbnail = null;
        	}
        }
        
        /**
         * Definition XML as one string; getObjectAtPath joins lines without separators, and the
         * result is null when caf.xml is missing.
         */
        public String getCaf() {
            return (String)sharedManager.getObjectAtPath(cafPath);
        }

        /**
         * Save XML as one string, or null when no save.xml exists.
         */
        public String getSave() {
            return (String)sharedManager.getObjectAtPath(savePath);
        }
        
        public String getPuzzleId() {
            return puzzleId;
        }
        
        /**
         * Puzzle size.
         * @return Puzzle size.
         */
        public String getSize() {
            if(size == null) {
                size = generateSize();
            }
            return size;
        }
        
        public String getDifficulty() {
            // Difficulty 0 or below gives an empty string; a positive value indexes the
            // difficulties resource array, so 2 returns its third entry.
            return difficulty <= 0 ? "" : PuzzleDifficulty.getString(difficulty);
        }
        
        public String getVariant() {
            return variant;
        }
        
        public String getModel() {
            return model;
        }
        
        public int getDots() {
            return dots;
        }
        
        /**
         * Computed on first call and kept until resetSave or updateSave clears it.
         */
        public float getProgress() {
            if(progressValue == null) {
            	calculateProgress();
            }
            return progressValue.floatValue();
        }
        
        public int getMask() {
            return mask;
        }
        
        /**
         * Returns saved time. 
         * @return Saved time.
         */
        public int getTime() {
            // setSaveInfo assigns timeValue on every path, so the unboxing below never sees null.
            if(timeValue == null) {
            	setSaveInfo();
            }
            return timeValue.intValue();
        }

        public Boolean getIsSaved() {
            if(savedValue == null) {
            	setSaveInfo();
            }
            return savedValue;
        }

        /**
         * A solved flag together with a cached progress of exactly 0 is treated as stale: derived
         * state is reset, save.xml is deleted and false is returned.
         */
        public Boolean getIsSolved() {
        	boolean solved = hasSolvedFlag();
        	if(solved) {
	        	if(progressValue != null && progressValue.floatValue() == 0.0f) {
	        		resetSave();
		            sharedManager.removeObjectAtPath(savePath);
	        		solved = false;
	        	}
        	}
        	return solved;
        }
        
        /**
         * setSaveInfo assigns solvedValue on every path before it is unboxed here.
         */
        private boolean hasSolvedFlag() {
            if(solvedValue == null) {
            	setSaveInfo();
            }
            return solvedValue;
        }
        
        public String getName() {
            return name;
        }
        
        /**
         * Used after save.xml changed on disk: drops derived values and the cached save text so
         * setSaveInfo reads the new file instead of the soft-cached copy.
         */
        void updateSave() {
    		resetSave();
    		sharedManager.removeCachedObject(savePath);
            setSaveInfo();
        }
        
        /**
         * A null preview is not remembered, so each call on a puzzle without one runs
         * generateThumbnails again.
         */
        public Bitmap getSmallThumbnail() {
        	if(smallThumbnail == null) {
            	generateThumbnails();
    		}
            return smallThumbnail;
        }
        
        public Bitmap getLargeThumbnail() {
        	if(largeThumbnail == null) {
            	generateThumbnails();
    		}
            return largeThumbnail;
        }
    }
    
    /**
     * Class represent bonus puzzle of the week.
     */
    public class BonusPuzzle extends Puzzle {
    	private static final long serialVersionUID = 1;
        private Date publishStartDate;
        private Date publishStopDate;

        /**
         * Serialization runs Puzzle.readObject for the inherited part first, then this hook, each
         * reading its own map from the stream.
         */
        private void readObject(java.io.ObjectInputStream stream) throws IOException, ClassNotFoundException {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> dict = (HashMap<String, Object>)stream.readObject();
            publishStartDate = (Date)dict.get("publishStartDate");
            publishStopDate = (Date)dict.get("publishStopDate");
        }

        /**
         * Writes a second map after the one Puzzle.writeObject wrote for the inherited part.
         */
        private void writeObject(java.io.ObjectOutputStream stream) throws IOException {
            HashMap<String, Object> dict = new HashMap<String, Object>();
            dict.put("publishStartDate", publishStartDate);
            dict.put("publishStopDate", publishStopDate);
            stream.writeObject(dict);
        }

        private BonusPuzzle() {
        }
        
        /**
         * Puzzle's constructor writes puzzle.dat before the dates are set, so the file is written
         * again here with caching on, storing the dates and caching this instance.
         */
        private BonusPuzzle(String caf, GenPuzzleInfo puzzleInfo, Date _publishStartDate, Date _publishStopDate) {
        	super(caf, puzzleInfo);
            publishStartDate = _publishStartDate;
            publishStopDate = _publishStopDate;
            sharedManager.addObjectAtPath(this, puzzlePath);
        }
        
        /**
         * Gets publish start date.
         * @return Date.
         */
        public Date getPublishStartDate() {
            return publishStartDate;
        }
        
        /**
         * Gets publish stop date.
         * @return Date.
         */
        public Date getPublishStopDate() {
            return publishStopDate;
        }
        
        /**
         * Gets elapsed part of the publish period.
         * @return Percentage.
         */
        public float getPublishCurrentPercentage() {
            // Elapsed fraction of the publish window, clamped below at 0 but not above. Example: a
            // seven-day window of 604800 s, one day after start, gives 86400 / 604800, about
            // 0.143; past the stop date the result exceeds 1.
            float percentage = (float)getPublishCurrentSeconds() / (float)getPublishTotalSeconds();
            return Math.max(0.0f, percentage);
        }
        
        /**
         * Gets number of seconds since publish start date.
         * Server and phone clock are adjusted.
         * @return Seconds.
         */
        public long getPublishCurrentSeconds() {
        	long timeOffset = GenServerInfoManager.getSharedManager().getTimeOffset();
            // Local clock minus the server time offset from GenServerInfoManager minus the start
            // date, in whole seconds; negative before the start.
            long seconds = (new Date().getTime() - this.publishStartDate.getTime() - timeOffset) / 1000;
            return seconds;
        }
        
        /**
         * Gets total number of seconds between publish start and stop dates.
         * @return Seconds.
         */
        public long getPublishTotalSeconds() {
            // Integer division drops any millisecond remainder of the window length.
            long seconds = (this.publishStopDate.getTime() - this.publishStartDate.getTime()) / 1000;
            return seconds;
        }
    }
	
    /**
     * The family.
     */
    public class Family implements Serializable {
    	private static final long serialVersionUID = 1;
        private String name;
        private Date initDate;
        /**
         * Ordered volume ids and the lock for every list access; getFilteredVolumes rewrites it in
         * sorted order.
         */
        private volatile ArrayList<String> volumeIds;
        /**
         * Announced counts of volumes for all devices and for tablets only; getMoreVolumesCount
         * combines them by device.
         */
        private int moreVolumesCommonCount;
        private int moreVolumesTabletOnlyCount;
        /**
         * Transient, so every load starts unsorted and the first getFilteredVolumes sorts again.
         */
        private transient boolean isSorted;
        /**
         * Although transient, it is written to and read from the map explicitly, so the chosen key
         * survives a restart.
         */
        private transient String sortKey;
        private String familyPath;
        
        /**
         * Reads the map written by writeObject. The common count falls back to the key
         * moreVolumesCount when moreVolumesCommonCount is absent, the tablet-only count defaults
         * to 0, the sort key to index and the init date to now; a map with neither count key makes
         * the unboxing throw and the load fail.
         */
        private void readObject(java.io.ObjectInputStream stream) throws IOException, ClassNotFoundException {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> dict = (HashMap<String, Object>)stream.readObject();
            name = (String)dict.get("name");
            volumeIds = (ArrayList<String>)dict.get("volumes");
    		moreVolumesCommonCount = dict.containsKey("moreVolumesCommonCount") ? 
					((Integer)dict.get("moreVolumesCommonCount")).intValue() : 
						((Integer)dict.get("moreVolumesCount")).intValue();
            moreVolumesTabletOnlyCount = dict.containsKey("moreVolumesTabletOnlyCount") ? 
            		((Integer)dict.get("moreVolumesTabletOnlyCount")).intValue() : 0;
            isSorted = false;
            sortKey = dict.containsKey("sortKey") ? (String)dict.get("sortKey") : DEFAULT_SORT_KEY;
            initDate = (Date)dict.get("installDate");
            if(initDate == null) {
                initDate = new Date();
            }
            familyPath = sharedManager.calculateObjectPath(FAMILY_ID, ObjectType.FAMILY);
            // As in the constructor, makes sure the weekly bonus volume exists; creating it writes
            // its volume.dat, and the name and count setters write it again.
            String bonusVolumePath = sharedManager.calculateObjectPath(getBonusVolumeId(), ObjectType.VOLUME);
            Volume weeklyBonusVolume = (Volume)sharedManager.getObjectAtPath(bonusVolumePath);
            if(weeklyBonusVolume == null) {
                weeklyBonusVolume = new Volume(getBonusVolumeId());
                weeklyBonusVolume.setName("Weekly Bonus");
                weeklyBonusVolume.setInfoPuzzlesCount(4);
            }
        }
        
        private void writeObject(java.io.ObjectOutputStream stream) throws IOException {
            HashMap<String, Object> dict = new HashMap<String, Object>();
            synchronized(volumeIds) {
	            dict.put("name", name);
	            dict.put("volumes", volumeIds);
	    		dict.put("moreVolumesCommonCount", moreVolumesCommonCount);
	            dict.put("moreVolumesTabletOnlyCount", moreVolumesTabletOnlyCount);            
	            dict.put("installDate", initDate);
	            dict.put("sortKey", sortKey);
        	}
            stream.writeObject(dict);
        }
        
        private Family() {
        }
        
        /**
         * Creates an empty family initialised now, ensures the bonus volume file exists, then
         * saves library.dat.
         */
        public Family(String _name) {
            name = _name;
            initDate = new Date();
            volumeIds = new ArrayList<String>();
    		moreVolumesCommonCount = 0;
            moreVolumesTabletOnlyCount = 0;
            isSorted = false;
            sortKey = DEFAULT_SORT_KEY;
            familyPath = sharedManager.calculateObjectPath(FAMILY_ID, ObjectType.FAMILY);
            String bonusVolumePath = sharedManager.calculateObjectPath(getBonusVolumeId(), ObjectType.VOLUME);
            Volume weeklyBonusVolume = (Volume)sharedManager.getObjectAtPath(bonusVolumePath);
            if(weeklyBonusVolume == null) {
                weeklyBonusVolume = new Volume(getBonusVolumeId());
                weeklyBonusVolume.setName("Weekly Bonus");
                weeklyBonusVolume.setInfoPuzzlesCount(4);
            }
            sharedManager.addObjectAtPath(this, familyPath);
        }
        
        /**
         * Number of more volumes shown on this device.
         * @return Volumes count.
         */
        public int getMoreVolumesCount() {
            // Phones that hide tablet volumes see only the common count; tablets and phones with
            // the setting on see both. Example: common 5 and tablet-only 3 give 5 or 8.
            int allCount = moreVolumesCommonCount + moreVolumesTabletOnlyCount;
            return GenAppUtils.isDevicePhone() && GenSettingsActivity.getShowTabletVolumes() == false ? moreVolumesCommonCount : allCount;
        }
        
        /**
         * Set more volumes counts.
         * @param _moreVolumesCommonCount Count of volumes for all devices.
         * @param _moreVolumesTabletOnlyCount Count of volumes for tablets only.
         */
        public void setMoreVolumesCount(int _moreVolumesCommonCount, int _moreVolumesTabletOnlyCount) {
            // library.dat is rewritten only when either count changes.
            if(moreVolumesCommonCount != _moreVolumesCommonCount || moreVolumesTabletOnlyCount != _moreVolumesTabletOnlyCount) {
                moreVolumesCommonCount = _moreVolumesCommonCount;
                moreVolumesTabletOnlyCount = _moreVolumesTabletOnlyCount;
                sharedManager.addObjectAtPath(this, familyPath);
            }
        }
        
        /**
         * Sort key.
         * @return Key.
         */
        public String getSortKey() {
            return sortKey;
        }
        
        /**
         * Set sort key.
         * @param _sortKey Key to set.
         */
        public void setSortKey(String  _sortKey) {
            // Always rewrites library.dat and forces a re-sort on the next volume list request. A
            // leading "-" reverses the order and the rest must name a Volume field, for example
            // "-date".
            sortKey = _sortKey;
            isSorted = false;
            sharedManager.addObjectAtPath(this, familyPath);        	
        }
        
        /**
         * Family name.
         * @return Name.
         */
        public String getName() {
            return name;
        }
        
        /**
         * All volumes.
         * @return Array of volumes.
         */
        public ArrayList<Volume> getVolumes() {
            // A null visibility argument skips the visibility test; the device test still applies.
            return getFilteredVolumes(null);
        }
    
        /**
         * Hidden volumes.
         * @return Array of volumes.
         */
        public ArrayList<Volume> getHiddenVolumes() {
            return getFilteredVolumes(true);
        }
        
        /**
         * Visible volumes.
         * @return Array of volumes.
         */
        public ArrayList<Volume> getVisibleVolumes() {
            return getFilteredVolumes(false);
        }

        
        /**
         * Returns all volumes from volume repository.
         * @return Array of volumes.
         */
        public ArrayList<Volume> getVolumesDatabase() {
        	// Every listed volume in stored order, without sorting, visibility or device
        	// filtering; ids whose volume.dat cannot be loaded are skipped.
        	synchronized(volumeIds) {
	            ArrayList<Volume> volumes = new ArrayList<Volume>();
	            for(String volumeId : volumeIds) {
		             String volumePath = sharedManager.calculateObjectPath(volumeId, ObjectType.VOLUME);
		             Volume volume = (Volume)sharedManager.getObjectAtPath(volumePath);
		             if(volume != null) {
		            	 volumes.add(volume);
		             }
	            }
	            return volumes;
        	}
		}
        
        /**
         * Returns volumes filtered by visibility mask and device type.
         * @param _isHidden Volume visibility.
         * @return Volumes array.
         */
        private ArrayList<Volume> getFilteredVolumes(final Boolean _isHidden) {
        	// Loads the listed volumes, sorts them when the list is marked unsorted, then filters
        	// them by visibility and device type.
        	synchronized(volumeIds) {
	            ArrayList<Volume> volumes = new ArrayList<Volume>();
	            for(String volumeId : volumeIds) {
		             String volumePath = sharedManager.calculateObjectPath(volumeId, ObjectType.VOLUME);
		             Volume volume = (Volume)sharedManager.getObjectAtPath(volumePath);
		             if(volume != null) {
		            	 volumes.add(volume);
		             }
	            }
	            // Sorting runs only while isSorted is false; afterwards volumeIds holds the sorted
	            // order, so later calls return it without comparing again.
	            if(isSorted == false && sortKey != null) {
	            	Collections.sort(volumes, new Comparator<Volume>() {
						@Override
						public int compare(Volume volume1, Volume volume2) {
							// Reads the field named by sortKey from both volumes by reflection.
							// Any reflection or comparison failure leaves rv at 0, so a key naming
							// no Volume field keeps the current order, because Collections.sort is
							// stable.
							int rv = 0;
							try {
								int direction = 1;
								Field field = null;
								if(sortKey.startsWith("-")) {
									direction = -1;
									field = Volume.class.getDeclaredField(sortKey.substring(1));
								} else {
									field = Volume.class.getDeclaredField(sortKey);
								}
								field.setAccessible(true);
								Object value1 = field.get(volume1);
								Object value2 = field.get(volume2);
								// Pad numbers with zeros so that they compare in numeric order
								if(value1 instanceof String) {
									class Padder {
										String pad(String strValue) {
									        // Every run of digits becomes eight digits wide, so
									        // "Vol 7" and "Vol 12" compare as "Vol 00000007" and
									        // "Vol 00000012" and sort numerically; a run too large
									        // for an int throws and the pair compares equal.
									        Matcher m = Pattern.compile("([0-9]+)").matcher(strValue);
									        StringBuffer b = new StringBuffer(strValue.length());
									        while (m.find()) {
									            m.appendReplacement(b, Matcher.quoteReplacement(String.format("%08d", Integer.parseInt(m.group(1)))));
									        }
									        m.appendTail(b);
									        return b.toString();											
										}
									};
									Padder padder = new Padder();									
									value1 = padder.pad((String)value1);
									value2 = padder.pad((String)value2);
								}
								if(value1 instanceof Comparable) {
									rv = direction * ((Comparable)value1).compareTo((Comparable)value2);
								}
								// For equal values sort by volume index
								if(field.equals("index") == false && rv == 0) {
									field = Volume.class.getDeclaredField("index");
									field.setAccessible(true);
									value1 = field.get(volume1);
									value2 = field.get(volume2);
									if(value1 instanceof Comparable) {
										rv = ((Comparable)value1).compareTo((Comparable)value2);
									}
								}
							} catch(Exception e) {
							}
							return rv;
						}
					});
	            	// The sorted order is written back into volumeIds in memory only; library.dat
	            	// keeps the old order until the family is next saved.
	            	volumeIds.clear();
		            for(Volume volume : volumes) {
		            	volumeIds.add(volume.getVolumeId());
		            }
	            	isSorted = true;
	            }
	            ArrayList<Volume> filteredVolumes = new ArrayList<Volume>();
	            for(Volume volume : volumes) {
	                boolean visibilityCheck = _isHidden==null || _isHidden.booleanValue() != volume.isHidden ;
	                // Tablets show every volume; phones show tablet-only volumes only while the
	                // tablet volumes setting is on.
	                boolean deviceCheck = GenAppUtils.isDeviceTablet() ? true : volume.getTabletOnly() == false || GenSettingsActivity.getShowTabletVolumes();
	                if(visibilityCheck && deviceCheck) {
	                    filteredVolumes.add(volume);
	                }
	            }
		        return filteredVolumes;
        	}
        }
        
        /**
         * Actual count of volumes.
         * @return The count.
         */
        public int getVolumesCount() {
        	// Counts every listed id, including volumes that would be filtered out or fail to
        	// load.
        	synchronized(volumeIds) {
	            return volumeIds.size();
        	}
        }

        
        /**
         * Family is new if it was initialized within the last day.
         * @return The check subject.
         */
        public Boolean isNew() {
        	// True during the first 24 hours after initDate; a family initialised 10 hours ago has
        	// initDate after now minus one day.
        	Date yesterday = new Date(new Date().getTime() - MILIS_PER_DAY);
        	boolean isNew = initDate.compareTo(yesterday)>0; 
        	return isNew;
        }
        
        /**
         * Returns bonus volume id.
         * @return Volume id.
         */
        public String getBonusVolumeId() {
    		// Package name with hyphens removed plus ".WeeklyBonus"; package "com.example.my-game"
    		// gives "com.example.mygame.WeeklyBonus".
    		String familyName = GenericApplication.getAppContext().getPackageName().replace("-", "");
    		return String.format("%s.%s", familyName, WEEKLY_BONUS_SUFFIX_ID);
        }
        
        /**
         * Returns weekly bonus volume.
         * @return The volume.
         */
        public Volume getBonusVolume() {
            // Looked up by path directly, because the bonus volume is never in volumeIds.
            String volumePath = sharedManager.calculateObjectPath(getBonusVolumeId(), ObjectType.VOLUME);
            Volume volume = (Volume)sharedManager.getObjectAtPath(volumePath);
            return volume;
        }
        
        /**
         * Adds a new volume if the family and the volume exists.
         * @param _volume Volume to add.
         * @return The added volume.
         */
        public Volume addVolume(Volume _volume) {
            
            // The bonus volume is returned unchanged without being listed or touching library.dat.
            if(_volume.getVolumeId().equals(getBonusVolumeId())) return _volume;
            synchronized(volumeIds) {
	            int index = volumeIds.indexOf(_volume.getVolumeId());
	            // Duplicate ids are ignored; a new id is appended, marks the list unsorted and
	            // rewrites library.dat.
	            if(index < 0) {
	            	volumeIds.add(_volume.getVolumeId());
	            	isSorted = false;
		            sharedManager.addObjectAtPath(this, familyPath);
	            }
	            // When no current volume is set, the added volume becomes current, even if it was
	            // already listed.
	            String volumeId = sharedManager.getCurrentVolumeId();
	            if(volumeId == null) {
	            	sharedManager.setCurrentVolumeId(_volume.getVolumeId());
	            }
	            return _volume;
            }
        }
        
        /**
         * Removes a volume from the family.
         * @param _volumeId Volume id to remove.
         * @return The removed volume.
         */
        public Volume removeVolume(String _volumeId) {
        	synchronized(volumeIds) {
	            // The volume is loaded first so it can be returned (null if unreadable);
	            // volume.dat and its cache entry are then deleted even when the id is not listed.
	            // Thumbnails and puzzle files are left alone by this method.
	            String volumePath = sharedManager.calculateObjectPath(_volumeId, ObjectType.VOLUME);
	            Volume volume = (Volume)sharedManager.getObjectAtPath(volumePath);
	            sharedManager.removeObjectAtPath(volumePath);
	            int index = volumeIds.indexOf(_volumeId);
	            if(index >= 0) {
	            	volumeIds.remove(_volumeId);
	            	sharedManager.addObjectAtPath(this, familyPath);
	            }
	            return volume;
        	}
        }
        
        /**
         * Searches volume with specified volume id.
         * @param _volumeId Volume id to find.
         * @return The volume found.
         */
        public Volume getVolumeWithId(String _volumeId) {
        	if(_volumeId == null) return null;
            // The bonus id bypasses the list; any other id must be listed, so a volume.dat on disk
            // for an unlisted id is not returned.
            if(_volumeId.equals(getBonusVolumeId())) return getBonusVolume();
	        synchronized(volumeIds) {
		        int index = volumeIds.indexOf(_volumeId);
		        if(index < 0) return null;
		        String volumePath = sharedManager.calculateObjectPath(_volumeId, ObjectType.VOLUME);
		        Volume volume = (Volume)sharedManager.getObjectAtPath(volumePath);
		        return volume;
	        }
        }
        
        /**
         * Searches volume at specified index.
         * @param _index Index to find.
         * @return The volume found.
         */
        public Volume getVolumeAtIndex(int _index) {
	        // The index runs over volumeIds after sorting, so it counts every listed volume,
	        // including hidden and tablet-only ones that getVisibleVolumes would leave out.
	        synchronized(volumeIds) {
		        // invoke getVolumes to sort volume ids (if not already sorted)
		        if(isSorted == false && sortKey != null) {
		            // getVolumes sorts volumeIds in place; it takes the same lock again, which
		            // Java monitors allow on the same thread.
		            getVolumes();
		        }
		        if(_index >= 0 && _index < volumeIds.size()) {
		            String volumeId = volumeIds.get(_index);
		            String volumePath = sharedManager.calculateObjectPath(volumeId, ObjectType.VOLUME);
		            Volume volume = (Volume)sharedManager.getObjectAtPath(volumePath);
		            return volume;
		        }
		        return null;
	        }
        }
        
        /**
         * Hides volume.
         * @param _volumeId Volume id.
         */
        public void hideVolume(String _volumeId) {
        	Volume volume = getVolumeWithId(_volumeId);
            if(volume != null && volume.getIsHidden() == false) {
            	volume.setIsHidden(true);
            }
        }        
        
        /**
         * Unhides volume.
         * @param _volumeId Volume id.
         */
        public void unhideVolume(String _volumeId) {
        	Volume volume = getVolumeWithId(_volumeId);
            if(volume != null && volume.getIsHidden() == true) {
            	volume.setIsHidden(false);
            }
        }        
        
        /**
         * Updates volume.
         * @param volume New volume object.
         */
        public void updateVolume(Volume volume) {
            // addVolume ignores ids already listed, so this only adds unknown volumes and may set
            // the current volume.
            addVolume(volume);
        }
        
        /**
         * Checks if volume files are intact.
         * @param volumeId Volume id.
         * @return True if missing.
         */
        public Boolean isVolumeMissing(String volumeId) {
        	Volume volume = getVolumeWithId(volumeId);
            // Unlisted or unreadable volumes count as missing as well.
            return volume == null || volume.getIsMissing();
        }

        /**
         * Package-private accessor read by Volume.getIsNew.
         */
        Date getInitDate() {
        	return initDate;
        }
        
        /**
         * Counts missing small.png and large.png files of the listed volumes under the app files
         * directory, in list order, and returns once the count passes 1. Example: a first volume
         * missing only large.png gives 1 and continues; a second missing small.png gives 2, which
         * is returned.
         */
        public Integer setSkipBackupForAllImages()
        {
        	Integer errCounter = Integer.valueOf(0);
        	String familyPath = GenericApplication.getAppContext().getFilesDir().getAbsolutePath()+"/";
        	synchronized(volumeIds) {
	            for(String volumeId : volumeIds) {
		             String volumePath = sharedManager.calculateObjectPath(volumeId, ObjectType.VOLUME);
		             // The folder is the volume path up to volume.dat, for example
		             // "<family>/volumes/123/12345/".
		             String volumeFolder = volumePath.substring(0,volumePath.indexOf("volume.dat"));	             
		             // Count missing small image of the volume
		             String imagePath = familyPath+volumeFolder+"small.png";
		             File imageFile = new File(imagePath);
		             if(imageFile.exists()==false) {
		            	 errCounter++;
		             }
		             // Count missing large image of the volume
		             imagePath = familyPath+volumeFolder+"large.png";
		             imageFile = new File(imagePath);
		             if(imageFile.exists()==false) {
		            	 errCounter++;
		             }
		             if(errCounter>1) return errCounter;
	            }
	            return errCounter;
        	}    
        }
	 }
    
    /**
     * Family object types.
     */
    private static enum ObjectType {
        /**
         * Each kind selects a directory in calculateObjectRootPath and a file name in
         * calculateObjectPath: library.dat, volume.dat, small.png, large.png, puzzle.dat, caf.xml,
         * save.xml, gui.xml and queue.xml.
         */
        FAMILY,
        VOLUME,
        SMALL,
        LARGE,
        PUZZLE,
        CAF,
        SAVE,
        GUI,
        QUEUE
    };
    
    private static volatile GenVolumesManager sharedManager = null;

    public static GenVolumesManager getSharedManager() {
        if (sharedManager == null) {
            synchronized (GenVolumesManager.class) {
                if (sharedManager == null) {
                    // The field is assigned before init runs, because init and the readObject
                    // hooks of the objects it loads reach the manager through sharedManager.
                    sharedManager = new GenVolumesManager();
                    sharedManager.init();
                }
            }
        }

        return sharedManager;
    }

    /**
     * Soft references let the garbage collector drop entries under memory pressure; a dropped
     * entry reads as a miss and the file is decoded again.
     */
    private HashMap<String, SoftReference<Object>> cachedObjects;
    
    // Save file observer
    private FileObserver saveObserver;
    
    //  Family object  
    private Family family;
    
    //Implementation of progress calculator
    private IPuzzleProgressCalculator puzzleProgressCalculator;

    /**
     * Current ids track the user's selection and are kept only in memory; playing ids track the
     * puzzle being played and are persisted in shared preferences.
     */
    private String currentVolumeId;
    private String currentPuzzleId;
    private String playingVolumeId;
    private String playingPuzzleId;
    
	private GenVolumesManager() {
	}
	
	private void init() {
	    Log.i("GenVolumesManager::init BEGIN");
	    
        setPuzzleProgressCalculator(null);
	    
        // Playing ids saved by setPlayingVolumeId and setPlayingPuzzleId come back from the keys
        // CurrentVolumeId and CurrentPuzzleId.
        SharedPreferences myPref = GenericApplication.getAppContext().getSharedPreferences(GenAppUtils.getFamilyName(), Activity.MODE_PRIVATE);
        playingVolumeId = myPref.getString("CurrentVolumeId",null);
        playingPuzzleId = myPref.getString("CurrentPuzzleId",null);
	    
	    //Initialize currently selected volume and puzzle with playing puzzle
	    currentVolumeId = playingVolumeId;
	    currentPuzzleId = playingPuzzleId;
	    // Initialize cache
	    cachedObjects = new HashMap<String, SoftReference<Object>>();
	    
	    // Load the Family from file or create 
	    String familyObjectPath = sharedManager.calculateObjectPath(FAMILY_ID, ObjectType.FAMILY);
	    // The cache must exist before this load, because getObjectAtPath consults it first;
	    // deserializing the family also runs Family.readObject, which may create the bonus volume.
	    family = (Family)sharedManager.getObjectAtPath(familyObjectPath);	    
        if(family == null) {
        	String appPackageName = GenericApplication.getAppContext().getPackageName();
            // First run: a new family named after the package, saved to library.dat by its
            // constructor.
            family = sharedManager.new Family(appPackageName);
        } else {
        	// Set the current volume if it's not yet set
        	Volume firstVolume = sharedManager.getFamily().getVolumeAtIndex(0);
        	// getVolumeAtIndex(0) sorts the list first, so the default current volume is the first
        	// one by sort key.
        	if(currentVolumeId == null && firstVolume != null) {
        		currentVolumeId = firstVolume.getVolumeId();
        	}
        	// Set the current puzzle if it's not set and there are puzzles
        	if(currentPuzzleId == null && firstVolume != null && firstVolume.getPuzzleIds().size()!=0) {
            	// The default puzzle is the first listed id, whether or not it fits this device.
            	currentPuzzleId = firstVolume.getPuzzleIds().get(0);          		
        	}
        }
	    
	    // Starts watching the playing puzzle's save directory, if a playing puzzle is set.
	    monitorSave(playingPuzzleId, playingVolumeId);

	    Log.i("GenVolumesManager::init END");
	}

	
    /**
     * Adds/removes volume/puzzle to/from cache.
     * @param object The object to add.
     * @param path The full path to cache.
     */
    private void addCachedObject(Object object, String path) {
    	// Every cache method locks the map, so lookups and updates from different threads cannot
    	// interleave inside the HashMap.
    	synchronized(cachedObjects) {   
	        cachedObjects.put(path, new SoftReference<Object>(object));
    	}
    }
    
    private void removeCachedObject(String path) {
    	synchronized(cachedObjects) {   
	        cachedObjects.remove(path);
    	}
    }

    private Object getCachedObject(String path) {
    	synchronized(cachedObjects) {   
	        // Null both for a missing key and for an entry whose referent was collected.
	        Object obj = cachedObjects.get(path)!=null ? cachedObjects.get(path).get() : null;
	        return obj;
    	}
    }

    /**
     * Calculates whole object path in the storage.
     * @param id Object's id.
     * @param type Object's type.
     * @return Path of the object.
     */
    
    private String calculateObjectPath(String id, ObjectType type) {
        
        // Appends the file name to the root path: VOLUME for "pkg.12345" gives
        // "<family>/volumes/123/12345/volume.dat", SMALL gives small.png in the same folder, CAF
        // for puzzle "123456" gives "<family>/puzzles/1234/123456/caf.xml", and FAMILY gives
        // "<family>/library.dat".
        String path = calculateObjectRootPath(id, type);
        switch(type) {
            case FAMILY:
                path = String.format("%s/library.dat", path);
                break;
                
            case VOLUME:
            case SMALL:
            case LARGE:
            {
                String extension = type == ObjectType.VOLUME ? "dat" : "png";
                // Locale.ROOT keeps the lowercase enum names independent of the device locale, so
                // special casing rules cannot change file names.
                path = String.format("%s/%s.%s", path, type.name().toLowerCase(Locale.ROOT), extension);
                break;
            }

            case PUZZLE:
            case CAF:
            case SAVE:
            case GUI:
            case QUEUE:
            {
                String extension = type == ObjectType.PUZZLE ? "dat" : "xml";
                path = String.format("%s/%s.%s", path, type.name().toLowerCase(Locale.ROOT), extension);
                break;
            }
                
            default:
                break;
        }
        
        return path;
    }
    
    /**
     * Calculates puzzle object persist path
     * @param id Object's id.
     * @return Path of the object.
     */
    public String getPuzzlePersistPath(String id) {
		// Absolute folder of a puzzle: the files directory plus the puzzle's root path, with no
		// file name.
		String path = String.format("%s/%s", GenericApplication.getAppContext().getFilesDir().getAbsolutePath(),
				sharedManager.calculateObjectRootPath(id, ObjectType.PUZZLE));
		return path;
	}
    
    
    /**
     * Calculates object root path in the storage.
     * @param id Object's id.
     * @param type Object's type.
     * @return Root path of the object, with no filename.
     */
    private String calculateObjectRootPath(String id, ObjectType type) {
        
        // Every path is relative to the app files directory and starts with the family name from
        // GenAppUtils; FAMILY uses only that.
        String path = GenAppUtils.getFamilyName();
        switch(type) {
            case FAMILY:
                break;
                
            case VOLUME:
            case SMALL:
            case LARGE:
            {
                // Volumes are grouped by their number without its last two characters: "pkg.12345"
                // gives group "123" and folder volumes/123/12345; numbers under three characters
                // and the bonus id use group "0", so "pkg.7" gives volumes/0/7.
                int dotIndex = id.lastIndexOf(".");
                String volumeNumber = id.substring(dotIndex + 1);
                String volumeUrlEncoded = volumeNumber;

                String volumeGroup = "0";
                int originalVolumeNumber = volumeNumber.length();
                if(id.endsWith(WEEKLY_BONUS_SUFFIX_ID) == false && originalVolumeNumber >= 3) {
                    volumeGroup = volumeNumber.substring(0, originalVolumeNumber - 2);
                }
             
                path = String.format("%s/volumes/%s/%s", path, volumeGroup, volumeUrlEncoded);
                break;
            }

            case PUZZLE:
            case CAF:
            case SAVE:
            case GUI:
            case QUEUE:
            {
                // Puzzles are grouped by their id without the last two characters: "123456" gives
                // puzzles/1234/123456; an id of one character makes substring throw.
                String puzzleNumber = id.substring(0, id.length() - 2);
             
                path = String.format("%s/puzzles/%s/%s", path, puzzleNumber, id);
                break;
            }
                
            default:
                break;
        }
        
        return path;
    }

    /**
     * Writes raw bytes after creating parent folders; errors are logged and reported to ACRA
     * rather than thrown, and the cache is not updated.
     */
    private void addDataAtPath(byte[] data, String path) {
        FileOutputStream fos = null;
        try {
        	File file = new File(GenericApplication.getAppContext().getFilesDir().getAbsolutePath(), path);
        	file.getParentFile().mkdirs();
			fos = new FileOutputStream(file);
			fos.write(data);
        } catch(Exception ex) {
            Log.ex(ex);
            ACRA.getErrorReporter().putCustomData("Custom Action", "Save data file failed");
            ACRA.getErrorReporter().putCustomData("Path", path != null ? path : "null");
            ACRA.getErrorReporter().handleException(ex, false);
        } finally {
        	if(fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
        	}
        }
    }
    
    /**
     * Reads the whole file into a buffer sized from File.length; returns null when the file is
     * absent, logging only when it exists but could not be read.
     */
    private byte[] getDataAtPath(String path) {
		File dataFile = null;
		byte[] data = null;
		try {
			dataFile = new File(GenericApplication.getAppContext()
					.getFilesDir().getAbsolutePath(), path);
			FileInputStream fis = new FileInputStream(dataFile);
			int size = (int) dataFile.length();
			data = new byte[size];
			fis.read(data, 0, size);
			fis.close();
		} catch (Exception ex) {
			if (dataFile != null && dataFile.exists()) {
				Log.w("Volumes Manager: Restore data at %s failed with error: %s",
						dataFile.getAbsolutePath(), ex.getMessage());
			}
			data = null;
		}
		return data;
	}
    
    private void addObjectAtPath(Object object, String path) {
        this.addObjectAtPath(object, path, true);
    }
    
    /**
     * Serializes by runtime type: Bitmap as PNG (the quality value does not apply to PNG), a DOM
     * Document through an identity XML Transformer, a String as its bytes in the platform default
     * charset, and anything else with Java serialization, which runs the writeObject hooks above.
     */
    private void addObjectAtPath(Object object, String path, boolean setCachePolicy) {
        FileOutputStream fos = null;
        try {
        	File file = new File(GenericApplication.getAppContext().getFilesDir().getAbsolutePath(), path);
        	file.getParentFile().mkdirs();
			fos = new FileOutputStream(file);
            if(object instanceof Bitmap) {
            	Bitmap b = (Bitmap)object;
                b.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } else if(object instanceof Document) {
		       	Transformer transformer = TransformerFactory.newInstance().newTransformer();
		       	DOMSource source = new DOMSource((Document)object);
		       	StreamResult result = new StreamResult(fos);
		       	transformer.transform(source, result);
            } else if(object instanceof String) {
            	fos.write(((String)object).getBytes());
            } else {
            	ObjectOutputStream oos = new ObjectOutputStream(fos);
            	oos.writeObject(object);
            	oos.close();
            }
            // With caching on, the written object itself becomes the cached copy; with caching off
            // any cached copy is dropped, so the next read decodes the file.
            if(setCachePolicy == true) {
                addCachedObject(object, path);            	
            } else {
                removeCachedObject(path);
            }
            // allow backup service to save the user state
            if(path.indexOf("volume.dat") != -1 || path.indexOf("library.dat") != -1) {
            	// Only volume and library files request a backup here; save.xml changes are
            	// signalled by the observer in monitorSave.
            	BackupManager bm = new BackupManager(GenericApplication.getAppContext());
            	bm.dataChanged();
            }
        } catch(Exception ex) {
            Log.ex(ex);
            ACRA.getErrorReporter().putCustomData("Custom Action", "Save object file failed");
            ACRA.getErrorReporter().putCustomData("Path", path != null ? path : "null");
            ACRA.getErrorReporter().handleException(ex, false);
        } finally {
        	if(fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
        	}
        }
    }

    /**
     * Cache first; on a miss the file extension picks the decoder: png gives a Bitmap, xml gives
     * the text with line breaks removed by readLine, and anything else is Java-deserialized,
     * running the readObject hooks above. Any failure, including a missing file, gives null.
     */
    private Object getObjectAtPath(String path) {
    	// return from runtime cache if the item was found
    	Object cache = getCachedObject(path);
    	if(cache != null) {
    		return cache;
    	}
		File objFile = null;
		Object obj = null;
		try {
			objFile = new File(GenericApplication.getAppContext().getFilesDir().getAbsolutePath(), path);
			FileInputStream fis = new FileInputStream(objFile);
            String extension = path.substring(path.lastIndexOf(".") + 1);
            if(extension.equals("png")) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable = true;
                options.inInputShareable = true;
        		obj = BitmapFactory.decodeStream(fis, null, options);
            } else if(extension.equals("xml")) {
                InputStreamReader reader = new InputStreamReader(fis, "UTF-8");
                BufferedReader bufReader = new BufferedReader(reader);
                StringBuilder builder = new StringBuilder();
                String line;
                while((line = bufReader.readLine()) != null) {
                    builder.append(line);
                }
                obj = builder.toString();
            } else {
	            ObjectInputStream ois = new ObjectInputStream(fis);
	            obj = ois.readObject();
	            ois.close();
            } 
            // Only successfully decoded objects are cached.
            if(obj != null) {
                addCachedObject(obj, path);
            }
            fis.close();
		} catch(Exception ex) {
			if(objFile != null && objFile.exists()) {
		        Log.w("Volumes Manager: Restore object at %s failed with error: %s", objFile.getAbsolutePath(), ex.getMessage());
			}
			obj = null;
		}
        return obj;
    }

    private void removeObjectAtPath(String path) {    
        // Remove object from disk (if exists).
        File objectFile = new File(GenericApplication.getAppContext().getFilesDir().getAbsolutePath(), path);
        // File.delete returns false for a missing file, so removing an absent object only clears
        // the cache entry.
        objectFile.delete();
        removeCachedObject(path);
    }
    
    private boolean hasObjectAtPath(String path) {    
        // Check whether the object exists on disk.
        File objectFile = new File(GenericApplication.getAppContext().getFilesDir().getAbsolutePath(), path);
        // Checks the file only; a cached copy without a file reports false.
        return objectFile.exists();
    }
    
    /**
     * Stops and discards any previous observer; with no playing puzzle nothing is watched. The
     * folder is created if needed so the observer has a directory to attach to.
     */
    private void monitorSave(String _playingPuzzleId, String _playingVolumeId) {
        if(saveObserver != null) {
            saveObserver.stopWatching();
        }
        saveObserver = null;
        if(_playingPuzzleId == null) return;
        String dirPath = sharedManager.calculateObjectRootPath(_playingPuzzleId, ObjectType.SAVE);
        dirPath = GenAppUtils.makeDataDir(dirPath).getAbsolutePath();
        // The observer is held in saveObserver, since a FileObserver stops delivering events once
        // it is garbage collected.
        saveObserver = new FileObserver(dirPath, FileObserver.CLOSE_WRITE) {
			@Override
			public void onEvent(int event, String path) {
				// Only a completed write of save.xml counts; other files in the folder are
				// ignored.
				if (event == FileObserver.CLOSE_WRITE && path != null && path.equalsIgnoreCase("save.xml")) {
					BackupManager bm = new BackupManager(GenericApplication.getAppContext().getApplicationContext());
					bm.dataChanged();
					// The ids captured when monitoring began are used, which is why
					// setPlayingVolumeId and setPlayingPuzzleId start a new observer.
					String volumeId = _playingVolumeId;
					String puzzleId = _playingPuzzleId;
					// post notification on the UI thread
					Handler mainHandler = new Handler(Looper.getMainLooper());
					// FileObserver events arrive on a background thread, so the model update and
					// notification are posted to the main looper.
					Runnable myRunnable = new Runnable() {
						@Override
						public void run() {
							String puzzlePath = sharedManager.calculateObjectPath(puzzleId, ObjectType.PUZZLE);
							Puzzle puzzle = (Puzzle) sharedManager.getObjectAtPath(puzzlePath);
							// The puzzle's cached save state is reread before the volume recounts
							// progress from its puzzles, and listeners get systemVolumesUpdated
							// only after both.
							puzzle.updateSave();
							String volumePath = sharedManager.calculateObjectPath(volumeId, ObjectType.VOLUME);
							Volume volume = (Volume) sharedManager.getObjectAtPath(volumePath);
							volume.calculateProgress();
							if(puzzle.getIsSolved()) {
								Appirater.userDidSignificantEvent(false);
							}
							GenNotificationCenter.getSharedCenter().postNotification(
									"systemVolumesUpdated",
									this, null);
						}
					};
					mainHandler.post(myRunnable);					
				}
			}
		};
        saveObserver.startWatching();
    }
    
    /**
     * Create new Volume object.
     * @param volumeId Id of the volume.
     * @return Newly created object.
     */
    public Volume newVolume(String volumeId) {
        // The constructor writes volume.dat, but the volume is not listed in the family until
        // Family.addVolume is called.
        return new Volume(volumeId);
    }
    
    /**
     * Create new Puzzle object.
     * @param caf Puzzle's caf (xml file).
     * @param puzzleInfo Object containing puzzle basic information.
     * @return Newly created object.
     */
    public Puzzle newPuzzle(String caf, GenPuzzleInfo puzzleInfo) {
        // Writes puzzle.dat and caf.xml; the puzzle belongs to a volume only once its id is passed
        // to setPuzzles or setVolumeWithPuzzlesId.
        return new Puzzle(caf, puzzleInfo);
    }
    
    /**
     * Create new Weekly Bonus Puzzle object.
     * @param caf Puzzle's caf (xml file).
     * @param puzzleInfo Object containing puzzle basic information.
     * @param startDate Start date of weekly bonus puzzle.
     * @param stopDate Stop date of weekly bonus puzzle.
     * @return Newly created object.
     */
    public Puzzle newBonusPuzzle(String caf, GenPuzzleInfo puzzleInfo, Date startDate, Date stopDate) {
        // Writes puzzle.dat twice, once from Puzzle's constructor and again with the publish
        // dates.
        return new BonusPuzzle(caf, puzzleInfo, startDate, stopDate);
    }

    public IPuzzleProgressCalculator getPuzzleProgressCalculator() {
        return puzzleProgressCalculator;
    }

    /**
     * Null is accepted; init starts with null, and without a calculator saved puzzles report
     * progress 0 and no previews.
     */
    public void setPuzzleProgressCalculator(IPuzzleProgressCalculator puzzleProgressCalculator) {
        this.puzzleProgressCalculator = puzzleProgressCalculator;
    }

	public String getCurrentVolumeId() {
		return currentVolumeId;
	}

	/**
	 * Selection only; unlike the playing ids it is not persisted.
	 */
	public void setCurrentVolumeId(String currentVolumeId) {
		this.currentVolumeId = currentVolumeId;
	}

	public String getCurrentPuzzleId() {
		return currentPuzzleId;
	}

	public void setCurrentPuzzleId(String currentPuzzleId) {
		this.currentPuzzleId = currentPuzzleId;
	}

	public String getPlayingVolumeId() {
		return playingVolumeId;
	}

	public void setPlayingVolumeId(String playingVolumeId) {
		this.playingVolumeId = playingVolumeId;
		// Persisted asynchronously with apply, while setPlayingPuzzleId uses the blocking commit;
		// both restart the save observer with the new pair of ids.
		final SharedPreferences myPref = GenericApplication.getAppContext().getSharedPreferences(GenAppUtils.getFamilyName(), Activity.MODE_PRIVATE);
		SharedPreferences.Editor ed = myPref.edit();
	    ed.putString("CurrentVolumeId", playingVolumeId);
	    ed.apply();
	    monitorSave(playingPuzzleId, playingVolumeId);
	}

	public String getPlayingPuzzleId() {
		return playingPuzzleId;
	}

	public void setPlayingPuzzleId(String playingPuzzleId) {
		this.playingPuzzleId = playingPuzzleId;
		final SharedPreferences myPref = GenericApplication.getAppContext().getSharedPreferences(GenAppUtils.getFamilyName(), Activity.MODE_PRIVATE);
		SharedPreferences.Editor ed = myPref.edit();
	    ed.putString("CurrentPuzzleId", playingPuzzleId);
	    ed.commit();
	    monitorSave(playingPuzzleId, playingVolumeId);
	}
	
	/**
	 * Returns family object.
	 * @return Family.
	 */
	public Family getFamily() {
		return family; 
	}
	
	/**
	 * Gets current puzzle index for current volume
	 * @return Integer value
	 */
	public int getCurrentPuzzleIndex() {
		// Relies on a current volume resolving; getCurrentVolume returns null when none is set or
		// it cannot be loaded.
		return getCurrentVolume().getPuzzleIndexWithId(currentPuzzleId);
	}
	
	/**
	 * Gets playing puzzle index for playing volume
	 * @return Integer value
	 */
	public int getPlayingPuzzleIndex() {
		return getPlayingVolume().getPuzzleIndexWithId(playingPuzzleId);
	}
	
	/**
	 * Returns current volume object.
	 * @return Volume.
	 */
	public Volume getCurrentVolume() {
		// Resolved from the cache or disk on every call rather than held as a reference.
		return family == null || currentVolumeId == null ? 
				null : 
				(Volume)sharedManager.getObjectAtPath(sharedManager.calculateObjectPath(currentVolumeId, ObjectType.VOLUME));
	}
	
	/**
	 * Returns current puzzle object.
	 * @return Puzzle.
	 */
	public Puzzle getCurrentPuzzle() {
		Volume curVol = getCurrentVolume();
        Puzzle puzzle = curVol == null || currentPuzzleId == null ? 
	        null : 
	        (Puzzle)sharedManager.getObjectAtPath(sharedManager.calculateObjectPath(currentPuzzleId, ObjectType.PUZZLE));
        // A puzzle that is not visible in the current volume (not listed, unloadable or not
        // fitting the device) gives null.
        return puzzle != null && curVol.getPuzzleIndexWithId(puzzle.getPuzzleId())<0 ? null : puzzle;
	}

	/**
	 * Returns playing volume object.
	 * @return Volume.
	 */
	public Volume getPlayingVolume() {
		return family == null || playingVolumeId == null ? 
				null : 
				(Volume)sharedManager.getObjectAtPath(sharedManager.calculateObjectPath(playingVolumeId, ObjectType.VOLUME));
	}
	
	/**
	 * Returns playing puzzle object.
	 * @return Puzzle.
	 */
	public Puzzle getPlayingPuzzle() {
		Volume playVol = getPlayingVolume();
	    Puzzle puzzle = playVol == null || playingPuzzleId == null ? 
				null : 
				(Puzzle)sharedManager.getObjectAtPath(sharedManager.calculateObjectPath(playingPuzzleId, ObjectType.PUZZLE));
	    // Same visibility rule as getCurrentPuzzle, applied to the playing volume and puzzle.
	    return puzzle != null && playVol.getPuzzleIndexWithId(puzzle.getPuzzleId())<0 ? null : puzzle;
	}
	
	public Boolean hasPlayingVolume() {
		return family!=null && playingVolumeId != null;
	}

	public Boolean hasPlayingPuzzle() {
		// Loads the playing volume and puzzle to confirm that the puzzle is still visible in that
		// volume.
		return getPlayingPuzzle() != null;
	}


}
