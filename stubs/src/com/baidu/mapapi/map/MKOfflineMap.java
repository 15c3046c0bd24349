// Stand-in for the Baidu map SDK (an offline map data service): a catalogue of provinces and
// cities with their package sizes, and the packages on the phone. start() downloads a city's
// package in steps on a background thread, reporting each step to the listener on the main
// looper (TYPE_DOWNLOAD_UPDATE with the city id); pause() stops it, remove() deletes the package.
// The packages on the phone are kept for the process, as the SDK keeps them on the SD card.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MKOfflineMap {
	public static final int TYPE_DOWNLOAD_UPDATE = 0;

	/** id, name, size (bytes); a row with a null size starts a province. */
	private static final Object[][] CATALOGUE = {
			{ 1, "全国基础包", 4200000 },
			{ 131, "北京市", 9800000 },
			{ 289, "上海市", 11200000 },
			{ 257, "广州市", 8600000 },
			{ 340, "深圳市", 7900000 },
			{ 4, "广东省", null },
			{ 138, "佛山市", 3600000 },
			{ 119, "东莞市", 3300000 },
			{ 16, "浙江省", null },
			{ 179, "杭州市", 6700000 },
			{ 180, "宁波市", 4100000 } };
	/** Ids of the hot cities. */
	private static final int[] HOT = { 131, 289, 257, 340 };
	private static final Map<Integer, MKOLUpdateElement> downloads = new LinkedHashMap<Integer, MKOLUpdateElement>();
	private static final Map<Integer, Thread> running = new LinkedHashMap<Integer, Thread>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private MKOfflineMapListener listener;

	public boolean init(BMapManager manager, MKOfflineMapListener listener) {
		this.listener = listener;
		return true;
	}

	public void destroy() {
		listener = null;
	}

	public ArrayList<MKOLSearchRecord> getHotCityList() {
		ArrayList<MKOLSearchRecord> list = new ArrayList<MKOLSearchRecord>();
		for (int id : HOT) {
			list.add(record(id));
		}
		return list;
	}

	/** The country package, the municipalities and the provinces with their cities. */
	public ArrayList<MKOLSearchRecord> getOfflineCityList() {
		ArrayList<MKOLSearchRecord> list = new ArrayList<MKOLSearchRecord>();
		MKOLSearchRecord province = null;
		for (Object[] row : CATALOGUE) {
			if (row[2] == null) {
				province = new MKOLSearchRecord();
				province.cityID = (Integer) row[0];
				province.cityName = (String) row[1];
				province.childCities = new ArrayList<MKOLSearchRecord>();
				list.add(province);
			} else if (province != null) {
				MKOLSearchRecord city = record((Integer) row[0]);
				province.childCities.add(city);
				province.size += city.size;
			} else {
				list.add(record((Integer) row[0]));
			}
		}
		return list;
	}

	/** The packages on the phone (downloaded, downloading or paused), null when none. */
	public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
		synchronized (downloads) {
			if (downloads.isEmpty()) {
				return null;
			}
			ArrayList<MKOLUpdateElement> list = new ArrayList<MKOLUpdateElement>();
			for (MKOLUpdateElement e : downloads.values()) {
				list.add(copy(e));
			}
			return list;
		}
	}

	public MKOLUpdateElement getUpdateInfo(int cityID) {
		synchronized (downloads) {
			MKOLUpdateElement e = downloads.get(cityID);
			return e == null ? null : copy(e);
		}
	}

	/** Starts or resumes a city's download; false for an unknown city or a finished package. */
	public boolean start(final int cityID) {
		final Object[] row = row(cityID);
		if (row == null || row[2] == null) {
			return false;
		}
		synchronized (downloads) {
			MKOLUpdateElement e = downloads.get(cityID);
			if (e == null) {
				e = new MKOLUpdateElement();
				e.cityID = cityID;
				e.cityName = (String) row[1];
				e.serversize = (Integer) row[2];
				downloads.put(cityID, e);
			}
			if (e.status == MKOLUpdateElement.FINISHED || running.containsKey(cityID)) {
				return e.status != MKOLUpdateElement.FINISHED;
			}
			e.status = MKOLUpdateElement.DOWNLOADING;
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					download(cityID);
				}
			}, "offline-map-" + cityID);
			running.put(cityID, t);
			t.setDaemon(true);
			t.start();
		}
		report(cityID);
		return true;
	}

	public boolean pause(int cityID) {
		synchronized (downloads) {
			MKOLUpdateElement e = downloads.get(cityID);
			if (e == null || e.status != MKOLUpdateElement.DOWNLOADING) {
				return false;
			}
			e.status = MKOLUpdateElement.SUSPENDED;
			running.remove(cityID);
		}
		report(cityID);
		return true;
	}

	public boolean remove(int cityID) {
		synchronized (downloads) {
			running.remove(cityID);
			if (downloads.remove(cityID) == null) {
				return false;
			}
		}
		report(cityID);
		return true;
	}

	private void download(int cityID) {
		while (true) {
			try {
				Thread.sleep(40);
			} catch (InterruptedException ex) {
				return;
			}
			synchronized (downloads) {
				MKOLUpdateElement e = downloads.get(cityID);
				if (e == null || running.get(cityID) != Thread.currentThread()) {
					return;
				}
				e.ratio = Math.min(100, e.ratio + 20);
				e.size = (int) ((long) e.serversize * e.ratio / 100);
				if (e.ratio == 100) {
					e.status = MKOLUpdateElement.FINISHED;
					running.remove(cityID);
				}
			}
			report(cityID);
			if (getUpdateInfo(cityID) == null || getUpdateInfo(cityID).status == MKOLUpdateElement.FINISHED) {
				return;
			}
		}
	}

	private void report(final int cityID) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityID);
				}
			}
		});
	}

	private static Object[] row(int cityID) {
		for (Object[] row : CATALOGUE) {
			if ((Integer) row[0] == cityID) {
				return row;
			}
		}
		return null;
	}

	private static MKOLSearchRecord record(int cityID) {
		Object[] row = row(cityID);
		MKOLSearchRecord r = new MKOLSearchRecord();
		r.cityID = cityID;
		r.cityName = (String) row[1];
		r.size = (Integer) row[2];
		return r;
	}

	private static MKOLUpdateElement copy(MKOLUpdateElement e) {
		MKOLUpdateElement c = new MKOLUpdateElement();
		c.cityID = e.cityID;
		c.cityName = e.cityName;
		c.size = e.size;
		c.serversize = e.serversize;
		c.ratio = e.ratio;
		c.status = e.status;
		return c;
	}
}
