/*
 * Drives DLNA playback from an Android device. It discovers media servers and renderers through
 * UpnpController, browses server folders, and turns local, SMB, server or mirroring entries into
 * URIs a renderer can fetch. It also sends transport and volume commands. Renderers with
 * discovertype 1 are driven through UpnpController calls. Renderers with discovertype 2 get
 * hand-built SOAP envelopes, queued on UpnpActionList and posted by a worker thread that
 * SetCurrentDMR starts. Results come back through UPnPListener, which updates Global.play_State
 * and posts numbered messages, under servLock, to the Handler given to StartService; background
 * threads stop when a session counter they captured at start is bumped, and StartService must run
 * first since most methods return early while upnpInstance is null.
 */
package com.evmenex.droidsender.delegate;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.evdelix.dmc.DLNA_ConnectionInfo;
import org.evdelix.dmc.DLNA_ContentObj;
import org.evdelix.dmc.DLNA_DeviceData;
import org.evdelix.dmc.DLNA_MediaInfo;
import org.evdelix.dmc.DLNA_MediaObject;
import org.evdelix.dmc.DLNA_PositionInfo;
import org.evdelix.dmc.DLNA_TransportInfo;
import org.evdelix.dmc.DLNA_TransportSettings;
import org.evdelix.dmc.UpnpController;
import org.evdelix.dmc.UpnpControllerInterface;

/**
 * All-In-One class for UPnP
 */
public class DelegateUPnP {

	/*
	 * UUID prefix of AirPin render devices
	 */
	public static String UUID_AirPin = "898f9738-d930-4db4-a3cf";

	/*
	 * UUID prefixes of the render devices accepted for the current brand
	 */
	private static HashMap<String, String> UUID_Render_Tables = null;

	/**
	 * Selects which single UUID prefix the static block loads into UUID_Render_Tables. The table
	 * is built once at class load, so changing man later does not rebuild it, though
	 * DeviceIsAirPin and OnUpdateRenderDevice still read man directly.
	 */
	public static String man = "PELRAREN";

	static {
		// Each recognised value of man, compared without case, adds exactly one prefix mapped to
		// man. An unrecognised value leaves the table empty, and FilterOutRenderDevice then keeps
		// every renderer. With man as set here the table holds one entry.
		if (UUID_Render_Tables == null && man != null && man.length() > 0) {
			UUID_Render_Tables = new HashMap<String, String>();
			if (man.compareToIgnoreCase("InnSpire") == 0) {
				UUID_Render_Tables.put("3184cd14-6b24-db6a-2ed5", man);
			} else if (man.compareToIgnoreCase("UNISMAISON") == 0) {
				UUID_Render_Tables.put("040d92b0-2e03-d82e-161e", man);
			} else if (man.compareToIgnoreCase("XuLian") == 0) {
				UUID_Render_Tables.put("2facb39f-36c3-dcba-c155", man);
			} else if (man.compareToIgnoreCase("HELLOCAM") == 0) {
				UUID_Render_Tables.put("458ed16f-4380-3553-67b5", man);
			} else if (man.compareToIgnoreCase("BenQ_SuZhou") == 0) {
				UUID_Render_Tables.put("039fc062-85ee-3ae9-523c", man);
			} else if (man.compareToIgnoreCase("PELRAREN") == 0) {
				UUID_Render_Tables.put("e59fe16a-18c4-9664-6ac6", man);
			} else if (man.compareToIgnoreCase("ZTE_OFFICE") == 0) {
				UUID_Render_Tables.put(UUID_AirPin, man);
			} else if (man.compareToIgnoreCase("FlySky") == 0) {
				UUID_Render_Tables.put("6ea36253-827f-2c4860f2e", man);
			}
		}
	}

	/**
	 * Finds the renderer's HTTP port by trying plain TCP connects to DMR_WEBSERVER_PORT and the
	 * next nine ports (49153 to 49162), each with a 7000 ms timeout, and returns the first that
	 * accepts. If none answers it still returns 49153, so callers always get a positive number.
	 * Ten timeouts block the caller for about 70 seconds, and SetCurrentDMR runs it only on
	 * background threads.
	 */
	public int Upnp_ProbeWebPort(final String ip) {
		final int timout = 7000;
		for (int i = DMR_WEBSERVER_PORT; i < DMR_WEBSERVER_PORT + 10; i++) {
			try {
				Socket socket = new Socket();
				InetSocketAddress address = new InetSocketAddress(ip, i);
				socket.connect(address, timout);
				socket.close();
				return i;
			} catch (Exception e) {
				// Refused or timed-out ports fall through to the next port in the range.
				;
			}
		}
		return DMR_WEBSERVER_PORT;
	}

	private long Upnp_InvokeAction(final Global.DeviceObj devObj,
			final String serverPath, final String actionFullName,
			final String soapMsg, final int soapMsgSize) {
		final String action = actionFullName.substring(actionFullName
				.lastIndexOf('#') + 1);
		// The reply body goes through a fixed file under SYSPATH. It is deleted before the request
		// so an earlier reply can't be read back if this request writes nothing, and deleted again
		// after reading.
		final String saveAs = Global.SYSPATH + "/.UpnpAction.xml";
		final String url = "http://" + devObj.localip + ":"
				+ devObj.webServPort + serverPath;

		String[] headerNames = new String[] { "SOAPAction", "Content-Type" };
		String[] headerValues = new String[] {
				"\"urn:schemas-upnp-org:service:" + actionFullName + "\"",
				"text/xml; charset=\"utf-8\"" };

		String line = null, responseMsg = null;
		int responseCode = 0;

		Global.DeleteFile(saveAs);
		long recv = Global.doHttpRequest(null, "POST", null, url,
				"UPnP/1.0 DLNADOC/1.50 Platinum/1.0.4.11", headerNames,
				headerValues, soapMsg, 1, 0L, 1, saveAs);
		line = Global.ReadFileString(saveAs, "UTF-8");
		Global.DeleteFile(saveAs);
		// An empty reply skips every callback, so no listener method hears about a request that
		// got no answer.
		if (line != null && line.length() > 0) {
			// Classifies the reply. A body containing "<action>Response", such as "PlayResponse",
			// is success with code 0, and responseMsg is cut to start at that tag so later tag
			// lookups search only the response. A UPnP fault yields its <errorCode> value, and
			// anything else counts as 500.
			final String key = action + "Response";
			if (line.indexOf(key) >= 0) {
				responseCode = 0;
				responseMsg = line.substring(line.indexOf(key));
			} else {
				if (line.indexOf("<UPnPError") >= 0) {
					responseCode = Global.GET_INT_VALUE(line, "<errorCode>");
				} else
					responseCode = 500;
			}

			// Dispatches on the lowercased action name, casting devObj.instance to DLNA_DeviceData
			// for each callback. Actions without a branch here get no callback.
			if (action.toLowerCase().equals("setavtransporturi")) {
				upnpListener.OnSetAVTransportURIResult(responseCode,
						(DLNA_DeviceData) devObj.instance);
			} else if (action.toLowerCase().equals("play")) {
				upnpListener.OnPlayResult(responseCode,
						(DLNA_DeviceData) devObj.instance);
			} else if (action.toLowerCase().equals("pause")) {
				upnpListener.OnPauseResult(responseCode,
						(DLNA_DeviceData) devObj.instance);
			} else if (action.toLowerCase().equals("stop")) {
				upnpListener.OnStopResult(responseCode,
						(DLNA_DeviceData) devObj.instance);
			} else if (action.toLowerCase().equals("seek")) {
				upnpListener.OnSeekResult(responseCode,
						(DLNA_DeviceData) devObj.instance);
			} else if (action.toLowerCase().equals("getpositioninfo")) {
				// On a failed reply responseMsg is null, so every field stays 0 or an empty string
				// in the DLNA_PositionInfo passed on. Time strings are converted with
				// Global.GetTimeLong only when non-empty.
				String TrackMetaData = "", TrackURI = "";
				long TrackDuration = 0, RelTime = 0, AbsTime = 0;
				int Track = 0, RelCount = 0, AbsCount = 0;

				String v = null;
				if (responseMsg != null) {
					Track = Global.GET_INT_VALUE(responseMsg, "<Track>");
					v = Global.GET_STRING_VALUE(responseMsg,
							"<TrackDuration>", "</TrackDuration>");
					if (v != null && v.length() > 0)
						TrackDuration = Global.GetTimeLong(v);

					TrackMetaData = Global.GET_STRING_VALUE(responseMsg,
							"<TrackMetaData>", "</TrackMetaData>");
					TrackURI = Global.GET_STRING_VALUE(responseMsg,
							"<TrackURI>", "</TrackURI>");

					v = Global
							.GET_STRING_VALUE(responseMsg, "<RelTime>", "</RelTime>");
					if (v != null && v.length() > 0)
						RelTime = Global.GetTimeLong(v);

					v = Global
							.GET_STRING_VALUE(responseMsg, "<AbsTime>", "</AbsTime>");
					if (v != null && v.length() > 0)
						AbsTime = Global.GetTimeLong(v);

					RelCount = Global.GET_INT_VALUE(responseMsg, "<RelCount>");
					AbsCount = Global.GET_INT_VALUE(responseMsg, "<AbsCount>");
				}

				DLNA_PositionInfo pi = new DLNA_PositionInfo(Track,
						TrackDuration, TrackMetaData, TrackURI, RelTime,
						AbsTime, RelCount, AbsCount);
				upnpListener.OnGetPositionInfoResult(responseCode,
						(DLNA_DeviceData) devObj.instance, pi);
			} else if (action.toLowerCase().equals("gettransportinfo")) {
				// State, status and speed stay empty strings when the reply failed.
				String cur_transport_state = "", cur_transport_status = "", cur_speed = "";

				if (responseMsg != null) {
					cur_transport_state = Global.GET_STRING_VALUE(responseMsg,
							"<CurrentTransportState>",
							"</CurrentTransportState>");
					cur_transport_status = Global.GET_STRING_VALUE(responseMsg,
							"<CurrentTransportStatus>",
							"</CurrentTransportStatus>");
					cur_speed = Global.GET_STRING_VALUE(responseMsg,
							"<CurrentSpeed>", "</CurrentSpeed>");
				}

				DLNA_TransportInfo ti = new DLNA_TransportInfo(
						cur_transport_state, cur_transport_status, cur_speed);
				upnpListener.OnGetTransportInfoResult(responseCode,
						(DLNA_DeviceData) devObj.instance, ti);
			} else if (action.toLowerCase().equals("getvolume")) {
				int CurrentVolume = 0;
				// The channel is reported as Master, matching the Channel the GetVolume envelope
				// asks for. CurrentVolume stays 0 on failure.
				String Channel = "Master";
				if (responseMsg != null) {
					CurrentVolume = Global.GET_INT_VALUE(responseMsg,
							"<CurrentVolume>");
				}
				upnpListener.OnGetVolumeResult(responseCode,
						(DLNA_DeviceData) devObj.instance, Channel,
						CurrentVolume);
			} else if (action.toLowerCase().equals("setvolume")) {
				upnpListener.OnSetVolumeResult(responseCode,
						(DLNA_DeviceData) devObj.instance);
			}

			return recv;
		}

		return recv;
	}

	/*
	 * Returns false if the render device's URN does not start with one of the
	 * accepted UUID prefixes
	 */
	private static boolean FilterOutRenderDevice(String urn) {
		// No table, an empty table or a null URN keeps the device. Otherwise the first 23
		// characters of the URN (the length of UUID_AirPin) are looked up as a key. A URN shorter
		// than that is kept, and a longer one is kept only when its prefix is a table key.
		if (UUID_Render_Tables == null || UUID_Render_Tables.size() == 0
				|| urn == null)
			return true;

		if (urn.length() >= UUID_AirPin.length()) {
			String uuid = urn.substring(0, UUID_AirPin.length());
			if (UUID_Render_Tables.get(uuid) == null) {
				return false;
			}
		}
		return true;
	}

	/*
	 * Returns true if the DMR is an AirPin device or an accepted render device
	 */
	public static boolean DeviceIsAirPin(final Global.DeviceObj dmr) {
		// Any exception, such as an instance that is not a DLNA_DeviceData, ends in false. When
		// man is non-empty but matched no table entry, the filter keeps every URN, so every device
		// with a URN counts here.
		try {
			if (dmr == null || ((DLNA_DeviceData) (dmr.instance)).URN == null)
				return false;
			if (((DLNA_DeviceData) (dmr.instance)).URN.startsWith(UUID_AirPin)) {
				return true;
			} else if (man.length() > 0
					&& FilterOutRenderDevice(((DLNA_DeviceData) (dmr.instance)).URN)) {
				return true;
			}
		} catch (Exception e) {
			;
		}

		return false;
	}

	// UPnP Protocol and Service
	public UpnpController upnpInstance = null;
	/**
	 * Created by StartService and handed to the controller stack. Upnp_InvokeAction also calls it
	 * directly with parsed SOAP replies.
	 */
	public UPnPListener upnpListener = null;
	/**
	 * Embedded HTTP server through which getContentUriInfo exposes SMB entries, local files and
	 * compressed photos. It stays null if creating it on nh_port fails.
	 */
	private NanoHTTPD nh = null;
	private int nh_port = 56789;
	/**
	 * First port Upnp_ProbeWebPort tries, and the value it returns when every probe fails.
	 */
	private int DMR_WEBSERVER_PORT = 49153;
	// End of UPnP Protocol and Service

	private static final Object servLock = new Object();

	/**
	 * A non-null value means the service is started: StartService treats it as its
	 * already-initialized flag, and StopService waits for it to become null. It is read and
	 * written under servLock, except in StopService's polling loop.
	 */
	private static Handler eventHandler = null;
	public static Context _context = null;
	// Listings saved for going back to the parent directory
	private LinkedList<Global.DirentList> backDirList = new LinkedList<Global.DirentList>();

	/**
	 * Shared by every DelegateUPnP instance and read by the listener callbacks to drop replies
	 * from other devices. StopService clears both.
	 */
	public static Global.DeviceObj currentDms = null;
	public static Global.DeviceObj currentDmr = null;
	/**
	 * The listener bumps dmr_sessionId whenever a transport result ends or cancels a start. Each
	 * Play bumps dmc_sessionId, so a Play thread that finds it changed before it runs exits
	 * without sending anything. StopService bumps both.
	 */
	public static int dmr_sessionId = 0;
	public static int dmc_sessionId = 0;

	/**
	 * Text commands waiting for the UDP sender that InjectRemoteEvent starts.
	 * InjectEvent_sessionId is 0 while no sender has been started, and resetting it to 0 makes a
	 * running sender leave its loop after its current pass.
	 */
	private static LinkedList<String> InjectEventList = new LinkedList<String>();
	private static final Object InjectEventLock = new Object();
	private static int InjectEvent_sessionId = 0;

	/**
	 * SOAP actions for discovertype 2 renderers, drained in order by the worker SetCurrentDMR
	 * starts. That worker keeps running only while UpnpAction_sessionId equals the value it
	 * captured, so any increment stops it.
	 */
	private static LinkedList<UpnpActionPacket> UpnpActionList = new LinkedList<UpnpActionPacket>();
	private static final Object upnpActionLock = new Object();
	private static int UpnpAction_sessionId = 0;

	/**
	 * Counts Seek calls not yet answered by OnSeekResult. OnPlayResult resets it to 0.
	 */
	public static int user_DuringSeek = 0;
	public List<String> DmrIPAddrList = new ArrayList<String>();

	/*
	 * Save the current listing before entering a directory
	 */
	public void push(final List<Global.DirentObj> front_list,
			final Integer selected, final String cwd) {
		Global global = new Global();
		// selected is unboxed here, so a null selected throws before anything is saved.
		Global.DirentList front = global.new DirentList(
				Global.copyDirentObj(front_list), new Integer(
						selected.intValue()), new String(cwd), null);
		// Added at the head, so the list works as a stack and pop returns the listing saved last.
		backDirList.addFirst(front);
	}

	/*
	 * Take back the listing saved last
	 */
	public Global.DirentList pop() {
		Global.DirentList cur = null;
		try {
			// An empty stack throws NoSuchElementException, which is turned into a null result.
			cur = backDirList.removeFirst();
		} catch (Exception e) {
			cur = null;
		}
		return cur;
	}

	/**
	 * Starts the UPnP controller stack and the embedded HTTP server once. The handler gets message
	 * 24582 before initialisation, 24583 after the stack starts, and 24584 if no controller could
	 * be created. Since a non-null eventHandler marks the service as started, a later call only
	 * swaps in the new handler and context. A first call with a null handler leaves eventHandler
	 * null, so the next call initialises again.
	 */
	public void StartService(Context context, Handler handler) {
		synchronized (servLock) {
			if (eventHandler != null) {
				eventHandler = handler;
				_context = context;
				Log.i(Global.LOGTAG, "UPnP already Initialized\n");
				return;
			}

			eventHandler = handler;
			_context = context;

			try {
				if (handler != null)
					handler.sendEmptyMessage(24582);
				Log.i(Global.LOGTAG, "UPnP Init...\n");
				try {
					if (upnpInstance == null)
						upnpInstance = new UpnpController();

					if (upnpListener == null) {
						upnpListener = new UPnPListener();
					}
					if (upnpInstance != null) {
						String iface = "";
						upnpInstance.initUpnpProtocolControllerStack(_context,
								upnpListener, "AirPinSender", iface, false);
						if (eventHandler != null)
							eventHandler.sendEmptyMessage(24583);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					// A failure here leaves nh null but does not stop initialisation;
					// getContentUriInfo later relies on nh for the files it serves.
					nh = new NanoHTTPD(nh_port);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (Global.jniLoaded == false) {
					Global.jniLoaded = true;
				}
				Log.i(Global.LOGTAG, "UPnP Init done\n");
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Only a missing controller is reported; an HTTP server failure alone sends no
			// message.
			if (upnpInstance == null) {
				if (eventHandler != null)
					eventHandler.sendEmptyMessage(24584);
			}
		}
	}

	/**
	 * Clears the current devices, stops the remote-event sender by setting its session back to 0,
	 * stops the action worker, and cancels pending Play threads. The controller and HTTP server
	 * are then torn down on a new thread, which nulls eventHandler last, under servLock. The
	 * polling loop below therefore returns only after teardown has finished. It runs outside the
	 * synchronized block because the teardown thread needs servLock to clear the handler.
	 */
	public void StopService() {
		synchronized (servLock) {
			currentDms = null;
			currentDmr = null;

			InjectEvent_sessionId = 0;
			UpnpAction_sessionId++;
			dmr_sessionId++;
			dmc_sessionId++;

			new Thread() {
				public void run() {
					if (upnpInstance != null) {
						Log.i(Global.LOGTAG, "UPnP Destroy...\n");
						upnpInstance.deinitUpnpProtocolControllerStack();
						upnpInstance = null;
					}
					if (nh != null) {
						nh.stop();
						nh = null;
					}
					synchronized (servLock) {
						eventHandler = null;
					}
					Log.i(Global.LOGTAG, "UPnP Destroy done\n");
				}
			}.start();
		}

		// Returns at once if the service was never started, because eventHandler is already null;
		// otherwise it polls every 100 ms.
		while (eventHandler != null) {
			Global.do_sleep(100);
		}
	}

	/*
	 * Build the URI, size and mime type the DMR plays the entry from; local
	 * files are served through the embedded HTTP server
	 */
	public Global.PlaybackObj getContentUriInfo(
			final Global.DirentObj localFile, boolean uriOnly) {
		if (localFile == null)
			return null;

		String mime = "", res_uri = "";
		long res_size = localFile.filesize;
		// The DMR's address is later passed to Global.getLocalIpAddr to pick the local address put
		// into served URLs; with no DMR it is an empty string.
		String mydevIP = (DelegateUPnP.currentDmr == null) ? "" : currentDmr.localip;
		DeviceIsAirPin(DelegateUPnP.currentDmr);

		if (localFile.type == 2) {
			/*
			 * SMB share
			 */
			res_uri = DelegateSmb.currentHost.cwd + localFile.filename;
		} else if (localFile.type == 1 && localFile.instance != null) {
			/*
			 * UPnP media server
			 */
			res_uri = GetContentUriOfDMS(localFile.instance);
		} else if (localFile.type == 3) {
			/*
			 * Local file
			 */
			res_uri = localFile.pathname;
		} else if (localFile.type == 4) {
			/*
			 * Mirroring stream
			 */
			res_uri = Global.mirrorServerUri;
		} else
			return null;

		// A null result tells the caller there is nothing to play; Play then simply returns.
		if (res_uri == null || res_uri.length() < 1)
			return null;

		// Default mime type by format: 2 is video (video/flv for the mirroring stream, else
		// video/mp4), 4 is audio/mpeg, 8 is image/jpeg and 16 is text/richtext. Other formats
		// start with an empty mime type.
		if (localFile.fmt == 2) {
			if (localFile.type == 4)
				mime = "video/flv";
			else {
				mime = "video/mp4";
			}
		} else if (localFile.fmt == 4) {
			mime = "audio/mpeg";
		} else if (localFile.fmt == 8) {
			mime = "image/jpeg";
		} else if (localFile.fmt == 16) {
			mime = "text/richtext";
		}
		int ppos = -1;
		// Unless only the URI is wanted, the extension after the last '.' overrides the default
		// when NanoHTTPD's table knows it. For "/sdcard/a.MKV" the lookup key is "mkv".
		if (!uriOnly) {
			ppos = res_uri.lastIndexOf('.');
			if (ppos >= 0) {
				String fileext = res_uri.substring(ppos + 1);
				String sz = NanoHTTPD.theMimeTypes.get(fileext.toLowerCase());
				if (sz != null) {
					mime = sz;
				}
			}
		}

		/*
		 * Compress photo if needed
		 */
		boolean nhServed = false;
		// Photos go to Global.PrecompressImage with a 1920x1080 bound and the current rotation.
		// Only when the returned path is the compressed file under SYSPATH is the size re-read
		// from disk and the file marked for the HTTP server. That marking sends even a
		// media-server photo through nh.
		if (localFile.fmt == 8 && !uriOnly) {
			res_uri = Global.PrecompressImage(localFile, res_uri, 1920,
					1080, Global.imageRotation);

			if (res_uri.contains(Global.ImageCompressFile)
					&& res_uri.contains(Global.SYSPATH)) {
				try {
					res_size = new File(res_uri).length();
				} catch (Exception e) {
					;
				}
				nhServed = true;
			}
		}

		if (uriOnly && localFile.type == 3) {
			res_uri = "file://" + res_uri;
		} else if ((localFile.type != 1 && localFile.type != 4)
				|| (localFile.type == 1 && nhServed)) {
			/*
			 * Serve the file through the local HTTP server
			 */
			ppos = res_uri.lastIndexOf('/');
			// A path with no '/', or whose only '/' is its first character, is returned unchanged
			// rather than served.
			if (ppos > 0 && ppos < res_uri.length()) {
				nh.setUri(res_uri);
				String namestr = res_uri.substring(ppos + 1);
				namestr = NanoHTTPD.encodeUri(namestr);
				res_uri = "http://" + Global.getLocalIpAddr(mydevIP) + ":"
						+ nh.getPort() + "/" + namestr;
			}
		}

		Global global = new Global();
		Global.PlaybackObj ro = global.new PlaybackObj(res_uri, res_size, mime);
		return ro;
	}

	/*
	 * Inject mouse (1) or key (2) events to the DMR's remote-control port
	 */
	public static int InjectRemoteEvent(int eventType, int down_key,
			int key_code, int left, int right, int synchronous) {
		// Returns -1 without a DMR, 0 for an event type other than 1 or 2, and otherwise the
		// length of the queued command.
		if (currentDmr == null)
			return -1;

		// The first call after startup, or after SetCurrentDMR or StopService reset the session to
		// 0, starts a sender thread. The event is queued in every case and sent asynchronously.
		if (InjectEvent_sessionId == 0) {
			InjectEvent_sessionId++;
			new Thread() {
				public void run() {
					int cur_sessionId = InjectEvent_sessionId;
					// Each 10 ms pass takes at most one command and sends it as a single UDP
					// datagram from a fresh ephemeral socket to the DMR's localip and RcServ port.
					// A send error drops that command without retry.
					while (cur_sessionId == InjectEvent_sessionId) {
						String textEvent = null;

						synchronized (InjectEventLock) {
							if (InjectEventList.size() > 0)
								textEvent = InjectEventList.removeFirst();
						}

						if (currentDmr != null && textEvent != null
								&& textEvent.length() > 0) {
							DatagramSocket socket = null;
							try {
								socket = new DatagramSocket(0);

								byte[] sendData = textEvent.getBytes();
								DatagramPacket sendPacket = new DatagramPacket(
										sendData, sendData.length,
										InetAddress.getByName(currentDmr.localip),
										currentDmr.RcServ);

								socket.send(sendPacket);
							} catch (Exception e) {
								;
							} finally {
								if (socket != null)
									socket.close();
							}
						}
						Global.do_sleep(10);
					}
				}
			}.start();
		}
		// For eventType 2 with down_key 1 and key_code 66, the command is "PUT /keyEvent=1,66\r\n"
		// and the method returns 20. Mouse events carry all five values.
		String textEvent = "";
		if (eventType == 1)
			textEvent = String.format("PUT /miceEvent=%d,%d,%d,%d,%d\r\n",
					down_key, key_code, left, right, synchronous);
		else if (eventType == 2)
			textEvent = String.format("PUT /keyEvent=%d,%d\r\n", down_key,
					key_code);

		if (textEvent != null && textEvent.length() > 0) {
			synchronized (InjectEventLock) {
				InjectEventList.addLast(textEvent);
			}
			return textEvent.length();
		}
		return 0;
	}

	/*
	 * Refresh the render device list
	 */
	public void ForceUpdateRenderDevice() {
		// Does nothing before StartService has created the listener; otherwise it re-reads the
		// controller's renderer list and posts it as message 4098.
		if (upnpListener == null)
			return;
		upnpListener.OnUpdateRenderDevice();
	}

	/*
	 * Send the entry's URI to the current DMR
	 */
	public void Play(final Global.DirentObj localFile, final String passwd) {
		if (localFile == null || upnpInstance == null
				|| currentDmr == null)
			return;

		// Bumping dmc_sessionId cancels any earlier Play thread that has not yet passed its
		// session check. play_State 1 marks a start in progress until a result callback changes
		// it.
		dmc_sessionId++;
		Global.play_State = 1;
		final int sessionId = dmc_sessionId;
		final Global.DirentObj contentObj = localFile.clone2();
		new Thread() {
			public void run() {
				final Global.DirentObj itemObj = contentObj.clone2();
				if (sessionId != dmc_sessionId) {
					return;
				}

				String res_meta = "", res_uri;
				long res_size = 0;
				// The full form (uriOnly false) is requested, so SMB entries and local files are
				// served over HTTP and photos are compressed. An entry without a playable URI ends
				// the thread without sending anything.
				Global.PlaybackObj po = getContentUriInfo(itemObj, false);
				if (po == null)
					return;

				res_uri = po.res_uri;
				res_size = po.res_size;
				res_meta = po.res_meta;
				boolean protect = false;

				// A non-empty password marks the item protected, which adds a upnp:password
				// element to the DIDL.
				if (passwd != null && passwd.length() > 0)
					protect = true;

				String didl = "";
				// The DIDL class follows the format: video 2, audio 4, image 8 and text 16; other
				// formats send empty metadata. The mirroring stream gets a fixed title and the
				// size 0x7fffffff instead of a real length.
				if (itemObj.fmt == 2) {
					if (itemObj.type == 4) {
						didl = DelegateUPnP.GetDidlFmtString(itemObj,
								"AirPinMirroring",
								"object.item.videoItem.movie", res_meta,
								res_uri, 0x7fffffff, protect, passwd);
					} else {
						didl = DelegateUPnP.GetDidlFmtString(itemObj,
								itemObj.filename, "object.item.videoItem.movie",
								res_meta, res_uri, res_size, protect, passwd);
					}
				} else if (itemObj.fmt == 4) {
					didl = DelegateUPnP.GetDidlFmtString(itemObj,
							itemObj.filename, "object.item.audioItem.music",
							res_meta, res_uri, res_size, protect, passwd);
				} else if (itemObj.fmt == 8) {
					didl = DelegateUPnP.GetDidlFmtString(itemObj,
							itemObj.filename, "object.item.imageItem.photo",
							res_meta, res_uri, res_size, protect, passwd);
				} else if (itemObj.fmt == 16) {
					didl = DelegateUPnP.GetDidlFmtString(itemObj,
							itemObj.filename, "object.item.textItem.text",
							res_meta, res_uri, res_size, protect, passwd);
				} else {
					didl = "";
				}

				Log.i(Global.LOGTAG, "SetURI: " + res_uri + "\n");
				// The DIDL text is embedded inside CurrentURIMetaData, so its ampersands and angle
				// brackets are turned into entities first.
				didl = didl.replace("&", "&amp;");
				didl = didl.replace("<", "&lt;");
				didl = didl.replace(">", "&gt;");
				// discovertype 1 renderers get the URI through the controller library.
				// discovertype 2 renderers get a SetAVTransportURI envelope, with the URI
				// HTML-encoded, queued for the action worker, whose reply reaches
				// OnSetAVTransportURIResult through Upnp_InvokeAction.
				if (currentDmr.discovertype == 1) {
					upnpInstance.SetCustomURI(res_uri, didl);
				} else if (currentDmr.discovertype == 2) {
					final String soapMsg = String
							.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
									+ "<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" "
									+ "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
									+ "<s:Body>"
									+ "<u:SetAVTransportURI xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">"
									+ "<InstanceID>0</InstanceID>"
									+ "<CurrentURI>%s</CurrentURI>"
									+ "<CurrentURIMetaData>%s</CurrentURIMetaData>"
									+ "</u:SetAVTransportURI>"
									+ "</s:Body>"
									+ "</s:Envelope>", TextUtils.htmlEncode(res_uri), didl);
					synchronized (upnpActionLock) {
						UpnpActionPacket ap = new UpnpActionPacket(
								currentDmr,
								"/upnp/control/rendertransport1",
								"AVTransport:1#SetAVTransportURI",
								soapMsg, soapMsg.length());
						UpnpActionList.addLast(ap);
					}
				}
				Global.do_sleep(30);
			}
		}.start();

		// Play returns after a fixed 100 ms pause, not when the URI has actually been sent.
		Global.do_sleep(100);
	}

	/*
	 * UPnP Run
	 */
	public void DoUpnpPlay() {
		if (upnpInstance == null)
			return;

		if (currentDmr == null)
			return;

		// Same two paths as in Play: a library call for discovertype 1, or a queued SOAP Play at
		// speed 1 for discovertype 2. Any other discovertype does nothing. This and the control
		// methods below end with a 30 ms pause, so back-to-back calls are at least that far apart.
		if (currentDmr.discovertype == 1) {
			upnpInstance.Play();
		} else if (currentDmr.discovertype == 2) {
			final String soapMsg = String
					.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
							+ "<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" "
							+ "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
							+ "<s:Body>"
							+ "<u:Play xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">"
							+ "<InstanceID>0</InstanceID>"
							+ "<Speed>1</Speed>" + "</u:Play>"
							+ "</s:Body>"
							+ "</s:Envelope>");
			synchronized (upnpActionLock) {
				UpnpActionPacket ap = new UpnpActionPacket(
						currentDmr,
						"/upnp/control/rendertransport1",
						"AVTransport:1#Play",
						soapMsg, soapMsg.length());
				UpnpActionList.addLast(ap);
			}
		}
		Global.do_sleep(30);
	}

	public void Resume() {
		if (upnpInstance == null)
			return;
		if (currentDmr == null)
			return;

		// Only play_State 3 is resumed; OnGetTransportInfoResult sets that value for
		// PAUSED_PLAYBACK. In any other state the call is just a 30 ms pause.
		if (Global.play_State == 3)
			DoUpnpPlay();
		Global.do_sleep(30);
	}

	public void Pause() {
		if (upnpInstance == null)
			return;
		if (currentDmr == null)
			return;
		// Pauses only while play_State is 2, the value set for PLAYING.
		if (Global.play_State != 2)
			return;

		if (currentDmr.discovertype == 1) {
			upnpInstance.Pause();
		} else if (currentDmr.discovertype == 2) {
			final String soapMsg = String
					.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
							+ "<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" "
							+ "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
							+ "<s:Body>"
							+ "<u:Pause xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">"
							+ "<InstanceID>0</InstanceID>" + "</u:Pause>"
							+ "</s:Body>"
							+ "</s:Envelope>");
			synchronized (upnpActionLock) {
				UpnpActionPacket ap = new UpnpActionPacket(
						currentDmr,
						"/upnp/control/rendertransport1",
						"AVTransport:1#Pause",
						soapMsg, soapMsg.length());
				UpnpActionList.addLast(ap);
			}
		}
		Global.do_sleep(30);
	}

	public void GetVolume() {
		if (upnpInstance == null)
			return;

		if (currentDmr == null)
			return;

		// No volume query while idle (play_State 0). The reply arrives through OnGetVolumeResult
		// as message 4100.
		if (Global.play_State == 0)
			return;

		if (currentDmr.discovertype == 1) {
			upnpInstance.GetVolume();
		} else if (currentDmr.discovertype == 2) {
			final String soapMsg = String
					.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
							+ "<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" "
							+ "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
							+ "<s:Body>"
							+ "<u:GetVolume xmlns:u=\"urn:schemas-upnp-org:service:RenderingControl:1\">"
							+ "<InstanceID>0</InstanceID>"
							+ "<Channel>Master</Channel>" + "</u:GetVolume>"
							+ "</s:Body>"
							+ "</s:Envelope>");
			synchronized (upnpActionLock) {
				UpnpActionPacket ap = new UpnpActionPacket(
						currentDmr,
						"/upnp/control/rendercontrol1",
						"RenderingControl:1#GetVolume", soapMsg,
						soapMsg.length());
				UpnpActionList.addLast(ap);
			}
		}
		Global.do_sleep(30);
	}

	public void SetVolume(int value) {
		if (upnpInstance == null)
			return;
		if (currentDmr == null)
			return;
		// value goes unchanged into DesiredVolume. For discovertype 1 devices, the range the
		// renderer accepts was reported in SetCurrentDMR's message 4101.
		if (Global.play_State == 0)
			return;

		if (currentDmr.discovertype == 1) {
			upnpInstance.SetVolume(value);
		} else if (currentDmr.discovertype == 2) {
			final String soapMsg = String
					.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
							+ "<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" "
							+ "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
							+ "<s:Body>"
							+ "<u:SetVolume xmlns:u=\"urn:schemas-upnp-org:service:RenderingControl:1\">"
							+ "<InstanceID>0</InstanceID>"
							+ "<Channel>Master</Channel>"
							+ "<DesiredVolume>%d</DesiredVolume>"
							+ "</u:SetVolume>" + "</s:Body>"
							+ "</s:Envelope>", value);
			synchronized (upnpActionLock) {
				UpnpActionPacket ap = new UpnpActionPacket(
						currentDmr,
						"/upnp/control/rendercontrol1",
						"RenderingControl:1#SetVolume", soapMsg,
						soapMsg.length());
				UpnpActionList.addLast(ap);
			}
		}
		Global.do_sleep(30);
	}

	public void GetPositionInfo() {
		if (upnpInstance == null)
			return;
		if (currentDmr == null)
			return;
		// Polled only while playing. Replies become message 28676 with the absolute time and the
		// track duration.
		if (Global.play_State != 2)
			return;
		if (currentDmr.discovertype == 1) {
			upnpInstance.GetPositionInfo();
		} else if (currentDmr.discovertype == 2) {
			final String soapMsg = String
					.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
							+ "<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" "
							+ "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
							+ "<s:Body>"
							+ "<u:GetPositionInfo xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">"
							+ "<InstanceID>0</InstanceID>"
							+ "</u:GetPositionInfo>" + "</s:Body>"
							+ "</s:Envelope>");
			synchronized (upnpActionLock) {
				UpnpActionPacket ap = new UpnpActionPacket(
						currentDmr,
						"/upnp/control/rendertransport1",
						"AVTransport:1#GetPositionInfo",
						soapMsg, soapMsg.length());
				UpnpActionList.addLast(ap);
			}
		}
		Global.do_sleep(30);
	}

	public void GetTransportInfo() {
		if (upnpInstance == null)
			return;
		if (currentDmr == null)
			return;

		// This query has no play_State check, so it runs while idle too. OnGetTransportInfoResult
		// maps the reply to play_State.
		if (currentDmr.discovertype == 1) {
			upnpInstance.GetTransportInfo();
		} else if (currentDmr.discovertype == 2) {
			final String soapMsg = String
					.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
							+ "<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" "
							+ "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
							+ "<s:Body>"
							+ "<u:GetTransportInfo xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">"
							+ "<InstanceID>0</InstanceID>"
							+ "</u:GetTransportInfo>" + "</s:Body>"
							+ "</s:Envelope>");
			synchronized (upnpActionLock) {
				UpnpActionPacket ap = new UpnpActionPacket(
						currentDmr,
						"/upnp/control/rendertransport1",
						"AVTransport:1#GetTransportInfo",
						soapMsg, soapMsg.length());
				UpnpActionList.addLast(ap);
			}
		}
		Global.do_sleep(30);
	}

	public void Seek(int seekTime) {
		if (upnpInstance == null)
			return;

		if (currentDmr == null)
			return;

		if (Global.play_State == 0)
			return;

		// The counter rises before the request and falls in OnSeekResult, so a positive
		// user_DuringSeek means seeks are still outstanding. The target string comes from
		// Global.GetTimeString and is sent as a REL_TIME target.
		user_DuringSeek++;
		String time = Global.GetTimeString(seekTime);
		if (currentDmr.discovertype == 1) {
			upnpInstance.Seek(time);
		} else if (currentDmr.discovertype == 2) {
			final String soapMsg = String
					.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
							+ "<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" "
							+ "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
							+ "<s:Body>"
							+ "<u:Seek xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">"
							+ "<InstanceID>0</InstanceID>"
							+ "<Unit>REL_TIME</Unit>"
							+ "<Target>%s</Target>"
							+ "</u:Seek>" + "</s:Body>"
							+ "</s:Envelope>", time);
			synchronized (upnpActionLock) {
				UpnpActionPacket ap = new UpnpActionPacket(
						currentDmr,
						"/upnp/control/rendertransport1",
						"AVTransport:1#Seek", soapMsg,
						soapMsg.length());
				UpnpActionList.addLast(ap);
			}
		}
		Global.do_sleep(30);
	}

	public void Stop() {
		if (upnpInstance == null)
			return;

		if (currentDmr == null)
			return;

		// Stop changes no play_State here; the state follows only when a later transport-info or
		// result callback reports it.
		if (currentDmr.discovertype == 1) {
			upnpInstance.Stop();
		} else if (currentDmr.discovertype == 2) {
			final String soapMsg = String
					.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
							+ "<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" "
							+ "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
							+ "<s:Body>"
							+ "<u:Stop xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">"
							+ "<InstanceID>0</InstanceID>" + "</u:Stop>"
							+ "</s:Body>"
							+ "</s:Envelope>");
			synchronized (upnpActionLock) {
				UpnpActionPacket ap = new UpnpActionPacket(
						currentDmr,
						"/upnp/control/rendertransport1",
						"AVTransport:1#Stop", soapMsg,
						soapMsg.length());
				UpnpActionList.addLast(ap);
			}
		}
		Global.do_sleep(30);
	}

	/*
	 * UPnP Set Current DMR Device(Render On Network)
	 */
	public void SetCurrentDMR(Global.DeviceObj dmr) {
		if (upnpInstance == null)
			return;

		boolean isNew = true;

		// The same discovertype, localip and hostname count as the same renderer. The port and
		// service values already probed are copied onto the new object, and the method returns
		// after replacing currentDmr, leaving the running workers in place.
		if (dmr != null && currentDmr != null) {
			if (dmr.discovertype == currentDmr.discovertype
					&& dmr.localip.equals(currentDmr.localip)
					&& dmr.hostname.equals(currentDmr.hostname)) {
				/*
				 * Keep the attributes already queried from the DMR
				 */
				dmr.webServPort = currentDmr.webServPort;
				dmr.RcMirror = currentDmr.RcMirror;
				dmr.RcServ = currentDmr.RcServ;
				dmr.BtServ = currentDmr.BtServ;

				isNew = false;
			}
		}
		currentDmr = dmr;
		if (currentDmr == null || isNew == false) {
			return;
		}
		// Only renderer objects (type 2) go on; other objects are stored as currentDmr but start
		// nothing.
		if (currentDmr.type != 2) {
			return;
		}

		synchronized (servLock) {
			if (eventHandler != null) {
				// Message 28678, and 28679 with an empty string, are posted before the old
				// device's workers are stopped.
				eventHandler.sendEmptyMessage(28678);

				Message msg = Message.obtain();
				msg.what = 28679;
				msg.obj = "";
				eventHandler.sendMessage(msg);
			}
		}

		/*
		 * UPnP Current DMR Device has been fully changed
		 */
		synchronized (InjectEventLock) {
			// Dropping queued commands and resetting the session to 0 stops the old sender; the
			// next InjectRemoteEvent starts a new one for this device.
			InjectEventList.clear();
			InjectEvent_sessionId = 0;
		}
		synchronized (upnpActionLock) {
			UpnpActionList.clear();
			UpnpAction_sessionId++; // stops the running action worker
		}

		// discovertype 2 renderers report these defaults, 100 and 0, in message 4101. discovertype
		// 1 renderers report their own maxVolume and stepVolume.
		int Max = 100, Step = 0;
		if (currentDmr.discovertype == 1) {
			DLNA_DeviceData deviceData = (DLNA_DeviceData) (currentDmr.instance);
			upnpInstance.SetMR(deviceData);
			upnpInstance.GetVolume();

			Max = deviceData.maxVolume;
			Step = deviceData.stepVolume;
			// Service files are queried only for devices DeviceIsAirPin accepts, and each query is
			// an HTTP request made on a separate thread.
			if (DeviceIsAirPin(currentDmr) == true) {
				new Thread() {
					public void run() {
						queryServ4CurrentDevice();
					}
				}.start();
			}
		} else if (currentDmr.discovertype == 2) {
			// Port probing can take up to about 70 seconds, so the probe and the service query
			// both run on this thread rather than the caller's.
			new Thread() {
				public void run() {
					if(currentDmr.webServPort <=0 )
						currentDmr.webServPort = Upnp_ProbeWebPort(currentDmr.localip);
					queryServ4CurrentDevice();
				}
			}.start();

			new Thread() {
				public void run() {
					// The worker captures the session id after the increment above, so only the
					// newest device's worker stays alive. It posts one queued action per 10 ms
					// pass and ignores any exception it throws.
					int cur_sessionId = UpnpAction_sessionId;
					while (cur_sessionId == UpnpAction_sessionId) {
						UpnpActionPacket ap = null;
						synchronized (upnpActionLock) {
							if (UpnpActionList.size() > 0)
								ap = UpnpActionList.removeFirst();
						}

						if (ap != null && ap.requestSize > 0) {
							// A packet snapshot without a port is probed here. The result is
							// written back to the device this worker serves, even when currentDmr
							// has changed during the probe, so that later packets carry it.
							if (ap.devData.webServPort <=0 ) {
								ap.devData.webServPort = Upnp_ProbeWebPort(ap.devData.localip);
								dmr.webServPort = ap.devData.webServPort;
							}
							try {
								Upnp_InvokeAction(ap.devData, ap.serverPath,
										ap.actionFullName, ap.requestMsg,
										ap.requestSize);
							} catch (Exception e) {
								;
							}
						}
						Global.do_sleep(10);
					}
				}
			}.start();
		}
		Log.i(Global.LOGTAG, "Volume Max/Step = " + Max + "/" + Step);
		// Posted for every newly selected renderer, with the volume maximum in arg1 and the step
		// in arg2.
		synchronized (servLock) {
			if (eventHandler != null) {
				Message msg = Message.obtain();
				msg.what = 4101;
				msg.arg1 = Max;
				msg.arg2 = Step;
				eventHandler.sendMessage(msg);
			}
		}
	}

	public void SetCurrentDMS(Global.DeviceObj dms) {
		// Stores the server. For a type 1 object with a controller instance, it also makes that
		// server the controller's browse target and resets the path to its root. Null or other
		// types only replace currentDms.
		if (upnpInstance == null)
			return;

		currentDms = dms;
		if (currentDms == null)
			return;
		if (currentDms.type != 1)
			return;

		if (currentDms.instance == null)
			return;

		upnpInstance
				.SetMS(((DLNA_DeviceData) (currentDms.instance)));
		currentDms.ResetCwd();
	}

	/**
	 * Requires currentDms to be set. The comparison with ROOT is exact, so a path differing only
	 * by a trailing '/' is not root.
	 */
	public boolean CwdIsRoot() {
		String str1 = currentDms.cwd;
		String str2 = currentDms.ROOT;
		return str1.equals(str2);
	}

	/*
	 * UPnP File Browser, Upper Directory
	 */
	public boolean UpperDirectory(int indexFrom, int indexTo, boolean ifEnter) {
		if (upnpInstance == null)
			return false;
		if (currentDms == null)
			return false;

		// The listing session id is bumped first, so any listing already in flight carries an
		// older id.
		Global.listSessionId1++;
		if (CwdIsRoot() == true)
			return false;

		int p = 0;
		// cwd_logic has no trailing '/', so dropping its last segment turns "/Music/Rock" into
		// "/Music".
		p = currentDms.cwd_logic.lastIndexOf('/');
		if (p >= 0) {
			currentDms.cwd_logic = currentDms.cwd_logic.substring(0,
					p);
		}
		boolean hr = upnpInstance.CDParent();
		// cwd keeps a trailing '/'. For "/Music/Rock/" the last '/' is at index 11, so the search
		// is repeated on "/Music/Roc" and finds index 6, and cwd becomes "/Music/".
		p = currentDms.cwd.lastIndexOf('/'); // Tailing '/'
		if (p > 0 && p == currentDms.cwd.length() - 1) {
			p = currentDms.cwd.substring(0, p - 1).lastIndexOf('/');
		}
		// From a first-level folder, p comes out 0 and cwd becomes the root "/", as cwd_logic and
		// the controller directory already have.
		if (p < 0 || p >= currentDms.cwd.length() - 1)
			return false;

		currentDms.cwd = currentDms.cwd.substring(0,
				p + 1);
		// With a handler registered, the listing saved by push is shown again as message 4099
		// after 100 ms instead of asking the server. It is stamped with the new session id, and an
		// empty stack returns false. Only without a handler is the directory listed again, and the
		// controller's CDParent result returned.
		synchronized (servLock) {
			if (eventHandler != null) {
				Global.DirentList lastList = pop();
				if (lastList != null) {
					Global.DirentList this_list = new Global().new DirentList(
							Global.listSessionId1, 0, lastList.contentList.size(),
							lastList.total, lastList.contentList);
					this_list.selected = lastList.selected;
					Message msg = Message.obtain();
					msg.obj = this_list;
					msg.what = 4099;
					eventHandler.sendMessageDelayed(msg, 100);
					return true;
				} else {
					return false;
				}
			}
		}
		upnpListContent(indexFrom, indexTo, ifEnter, false);

		return hr;
	}

	/*
	 * UPnP Folder Enter Directory and List All Files
	 */
	public boolean ListDirectory(final Global.DirentObj direntObj,
			int indexFrom, int indexTo, boolean ifEnter) {
		if (upnpInstance == null)
			return false;
		if (currentDms == null)
			return false;

		// A null entry means list the current directory. At offset 0 the server's root is selected
		// again, while a later offset keeps paging wherever the controller is.
		if (direntObj == null) {
			if (indexFrom == 0) {
				upnpInstance
						.SetMS(((DLNA_DeviceData) (currentDms.instance)));
				currentDms.ResetCwd();
			}
		} else if (direntObj.fmt != 32
				|| direntObj.filesize == 0) {
			return false;
		} else {
			// Both paths grow by the folder name: cwd_logic "/Music" becomes "/Music/Rock" and cwd
			// "/Music/" becomes "/Music/Rock/". The controller then changes into the folder's
			// object id.
			currentDms.cwd_logic = currentDms.cwd_logic + '/'
					+ direntObj.filename;
			int p;
			p = currentDms.cwd_logic.lastIndexOf('/'); // Tailing '/'
			if (p > 1 && p == currentDms.cwd_logic.length() - 1)
				currentDms.cwd_logic = currentDms.cwd_logic.substring(0, p);

			currentDms.cwd = currentDms.cwd + direntObj.filename;
			p = currentDms.cwd.lastIndexOf('/');
			if (p != currentDms.cwd.length() - 1) {
				currentDms.cwd += "/";
			}
			upnpInstance.CD(((DLNA_ContentObj) (direntObj.instance)).objid);
		}

		// Entries inside a hidden folder are listed as hidden too.
		boolean isParentHidden = (direntObj == null) ? false
				: direntObj.ishidden;
		return upnpListContent(indexFrom, indexTo, ifEnter, isParentHidden);
	}

	/*
	 * Pick the source URI on the DMR's local network, else the last one not
	 * on the loopback address
	 */
	public static String GetContentUriOfDMS(Object instanceObj) {
		List<String> srcuri = null;
		// Returned as is when the object has no source URIs or every URI points at the loopback
		// address.
		String res_uri = "http://127.0.0.1:65535/unknown_path.unknown_fmt";
		String sameIPAddr = "";

		if (instanceObj != null) {
			DLNA_ContentObj object = (DLNA_ContentObj) instanceObj;
			srcuri = object.srcuri;
		}
		if (srcuri == null)
			return res_uri;

		if (DelegateUPnP.currentDmr == null)
			sameIPAddr = "";
		else
			sameIPAddr = DelegateUPnP.currentDmr.localip;

		int ppos = -1;
		// Matches the first dotted IPv4 address whose first octet is 1 to 255, with no leading
		// zeros. When a URI has none, the host is the text after "://" up to the next '/', port
		// included.
		Pattern pattern = Pattern
				.compile("([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}");
		for (int i = 0; i < srcuri.size(); i++) {
			Matcher matcher;
			String thisIP = "";
			String uri = srcuri.get(i);
			matcher = pattern.matcher(uri);
			thisIP = uri.substring(uri.indexOf("://") + 3);
			if (matcher.find())
				thisIP = matcher.group(0);
			ppos = thisIP.indexOf('/');
			if (ppos > 0)
				thisIP = thisIP.substring(0, ppos);
			if (thisIP.contains("127.0.0.1"))
				continue;
			if (Global.inSameLocalNetwork(sameIPAddr, thisIP)) {
				return uri;
			}

			res_uri = uri;
		}

		return res_uri;
	}

	/**
	 * Builds a one-item DIDL-Lite document for SetAVTransportURI. Title, album, artist, URI and
	 * password are HTML-encoded. itemProt fills the third field of protocolInfo,
	 * "http-get:*:<itemProt>:*". The size attribute appears only for a positive size, and the
	 * password element only when protect is set and passwd is non-empty.
	 */
	private static String GetDidlFmtString(Global.DirentObj localFile,
			String title, String itemType, String itemProt, String itemURI,
			long itemSize, boolean protect, String passwd) {
		String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">";
		didl = didl + "<item id=\"1\" parentID=\"-1\" restricted=\"false\">";
		didl = didl + "<upnp:class>" + itemType + "</upnp:class>";
		didl = didl + "<upnp:controller>"
				+ "AirPinSender for Android"
				+ "</upnp:controller>";
		// Audio entries take title, album and artist from the metadata of localFile.pathname where
		// present. A missing title falls back to the given one, and a missing album or artist is
		// left out.
		if (localFile.fmt == 4) {
			String strAlbum = null;
			String strArtist = null;
			String strTitle = null;
			AudioInfo audiometadata = Global.mediaMetas
					.getAudioMetadata2(localFile.pathname);
			if (audiometadata != null) {
				if (audiometadata.title != null
						&& audiometadata.title.length() > 0)
					strTitle = audiometadata.title;
				if (audiometadata.album != null
						&& audiometadata.album.length() > 0)
					strAlbum = audiometadata.album;
				if (audiometadata.artist != null
						&& audiometadata.artist.length() > 0)
					strArtist = audiometadata.artist;

			}

			if (strTitle != null)
				didl = didl + "<dc:title>" + TextUtils.htmlEncode(strTitle) + "</dc:title>";
			else
				didl = didl + "<dc:title>" + TextUtils.htmlEncode(title) + "</dc:title>";
			if (strAlbum != null)
				didl = didl + "<upnp:album>" + TextUtils.htmlEncode(strAlbum) + "</upnp:album>";
			if (strArtist != null)
				didl = didl + "<upnp:artist>" + TextUtils.htmlEncode(strArtist) + "</upnp:artist>";
		} else {
			didl = didl + "<dc:title>" + TextUtils.htmlEncode(title) + "</dc:title>";
		}
		didl = didl + "<res protocolInfo=\"http-get:*:" + itemProt + ":*\"";
		if (itemSize > 0)
			didl = didl + " size=\"" + itemSize + "\"";

		didl = didl + ">" + TextUtils.htmlEncode(itemURI) + "</res>";
		if (protect == true && passwd != null && passwd.length() > 0) {
			didl = didl + "<upnp:password>" + TextUtils.htmlEncode(passwd) + "</upnp:password>";
		}
		didl = didl + "</item>";
		didl = didl + "</DIDL-Lite>";

		return didl;
	}

	/**
	 * Makes a new object by writing to a Parcel and reading it back. setDataPosition(0) rewinds so
	 * the read starts at the first written byte, and the Parcel is returned to the pool
	 * afterwards.
	 */
	private DLNA_ContentObj clone_DLNA_ContentObj(DLNA_ContentObj src) {
		Parcel parcel = Parcel.obtain();
		src.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		DLNA_ContentObj cloneObj = DLNA_ContentObj.CREATOR
				.createFromParcel(parcel);
		parcel.recycle();
		return cloneObj;
	}

	/**
	 * Same Parcel round trip for device data; the listener puts these new objects, not the
	 * controller's own, into the device lists it posts.
	 */
	private DLNA_DeviceData clone_DLNA_DeviceData(DLNA_DeviceData src) {
		Parcel parcel = Parcel.obtain();
		src.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		DLNA_DeviceData cloneObj = DLNA_DeviceData.CREATOR
				.createFromParcel(parcel);
		parcel.recycle();
		return cloneObj;
	}

	/**
	 * Starts a listing of currentDms.cwd on a new thread under a fresh session id and always
	 * returns true; with ifEnter set the caller also waits 200 ms. The path string is taken now,
	 * so later reassignments of cwd do not affect this listing.
	 */
	private boolean upnpListContent(int indexFrom, int total, boolean ifEnter,
			boolean parentHidden) {
		Global.listSessionId1++;
		upnpListContent_Thread thread = new upnpListContent_Thread(
				Global.listSessionId1, indexFrom, total, new String(
						currentDms.cwd), parentHidden);
		Thread server = new Thread(thread);
		server.start();
		if (ifEnter)
			Global.do_sleep(200);
		return true;
	}

	/*
	 * Lists the current DMS directory on a worker thread
	 */
	private class upnpListContent_Thread implements Runnable {
		/**
		 * sessionId tags the posted DirentList. start is the next server offset and advances as
		 * pages arrive. pagecount is both the page size asked of ListDir and the number of
		 * showable entries wanted.
		 */
		int sessionId;
		int start;
		int pagecount;
		String cwd;
		boolean parentHidden;

		public upnpListContent_Thread(int sessionId, int indexFrom,
				int indexTo, String cwd, boolean isParentHidden) {
			this.sessionId = sessionId;
			this.start = indexFrom;
			this.pagecount = indexTo;
			this.cwd = cwd;
			this.parentHidden = isParentHidden;
		}

		/**
		 * Pages through the controller's current directory until at least pagecount showable
		 * entries are collected, a page comes back empty, or start reaches the reported total.
		 * Example: with pagecount 50 and total 120, a first page of 50 items with 45 showable
		 * moves start to 50 and reads a second page. If at least 5 of those are showable, the loop
		 * ends with 100 entries and start at 100.
		 */
		public void run() {
			int shown = 0;
			Integer[] total = new Integer[1];
			total[0] = 0;
			List<Global.DirentObj> objList = new ArrayList<Global.DirentObj>();
			for (; shown < pagecount;) {
				List<DLNA_ContentObj> oib_list = upnpInstance.ListDir(
						start, pagecount, total);
				if (oib_list == null || oib_list.size() <= 0)
					break;
				int listcnt = oib_list.size();
				for (int i = 0; i < listcnt; i++) {
					long filesize = -1;
					String strDate = "";
					DLNA_ContentObj oib = oib_list.get(i);
					DLNA_MediaObject mediaObj = upnpInstance
							.GetMediaObjectInfo(oib.objid);
					if (mediaObj != null) {
						if (mediaObj.itemresource != null
								&& mediaObj.itemresource.size() > 0) {
							// The first resource's size is taken as the file size; -1 means
							// unknown.
							filesize = mediaObj.itemresource.get(0).m_Size;
						}
						strDate = mediaObj.m_Date;
					}
					String folderName = cwd + oib.name;
					boolean isParentHidden = parentHidden;
					Global.DirentObj filej = null;
					Global global = new Global();
					// Objects whose class string lacks "container" are files. Their format follows
					// the class: audioItem 4, videoItem and unknownItem 2, imageItem 8, textItem
					// 16. Any other class is guessed from the URI by Global.FileFmt.
					if (!oib.container.contains("container")) {
						// file object
						long fsize = filesize;
						// An unknown size is fetched with an HTTP GET on the chosen source URI,
						// and the request's return value is used as the size. Zero or less becomes
						// 0x7fffffff.
						if (fsize < 0) {
							String tempUri = GetContentUriOfDMS(oib);
							fsize = Global.doHttpRequest(null, "GET", "", tempUri,
									"", null, null, "", 0, 0, 1, null);
						}

						if (fsize <= 0)
							fsize = 0x7fffffff;

						if (oib.container.contains("item.audioItem")) {
							// An entry inherits its parent's hidden flag; Global.isAttrHidden is
							// asked about name, size and format only when the parent is visible.
							if (isParentHidden == false) {
								isParentHidden = Global.isAttrHidden(oib.name,
										fsize, 4);
							}
							filej = global.new DirentObj(
									1,
									4, oib.name, folderName,
									fsize, isParentHidden, 0, strDate, oib);
						} else if (oib.container.contains("item.videoItem")
								|| oib.container.contains("item.unknownItem")) {
							if (isParentHidden == false) {
								isParentHidden = Global.isAttrHidden(oib.name,
										fsize, 2);
							}

							filej = global.new DirentObj(
									1,
									2, oib.name, folderName,
									fsize, isParentHidden, 0, strDate, oib);

						} else if (oib.container.contains("item.imageItem")) {
							if (isParentHidden == false) {
								isParentHidden = Global.isAttrHidden(oib.name,
										fsize, 8);
							}
							filej = global.new DirentObj(
									1,
									8, oib.name, folderName,
									fsize, isParentHidden, 0, strDate, oib);

							// use the first resource small enough as thumbnail
							if (mediaObj != null && mediaObj.itemresource != null
									&& mediaObj.itemresource.size() > 0) {
								for (int m = 0; m < mediaObj.itemresource
										.size(); m++) {
									if (mediaObj.itemresource.get(m).m_Resolution == null
											|| mediaObj.itemresource.get(m).m_Resolution
													.length() <= 0)
										continue;
									try {
										String strTemp = "";
										int width = 0, height = 0;
										int iPos = 0;
										// Resolution is parsed as "<width>x<height>". "160x120"
										// gives 19200 pixels, under 256*256 = 65536, so its URI
										// becomes the thumbnail. "1920x1080" is skipped, and a
										// malformed string throws and moves on to the next
										// resource.
										strTemp = new String(
												mediaObj.itemresource.get(m).m_Resolution)
												.toLowerCase();
										iPos = strTemp.indexOf("x");
										width = Integer
												.valueOf(strTemp.substring(0,
														iPos));
										height = Integer.valueOf(strTemp
												.substring(iPos + 1));
										if (width * height < 256 * 256 && width >0
												&& height > 0) {
											filej.thumburi = new String(mediaObj.itemresource.get(m).m_Uri);
											break;
										}
									} catch (Exception e) {
										;
									}
								}
							}
						} else if (oib.container.contains("item.textItem")) {
							if (isParentHidden == false) {
								isParentHidden = Global.isAttrHidden(oib.name,
										fsize, 16);
							}

							filej = global.new DirentObj(
									1,
									16, oib.name, folderName,
									fsize, isParentHidden, 0, strDate, oib);
						} else {

							String fullpath = GetContentUriOfDMS(oib);
							int fmt = Global.FileFmt(fullpath);
							if (isParentHidden == false) {
								isParentHidden = Global.isAttrHidden(oib.name,
										fsize, fmt);
							}
							filej = global.new DirentObj(
									1, fmt,
									oib.name, folderName, fsize, isParentHidden,
									0, strDate, oib);
						}
					} else {
						// container: its size is the number of children
						int cfmt = 32;
						int fsize = 0;
						Integer[] ctotal = new Integer[1];
						ctotal[0] = 0;
						// Counting a folder's children moves the controller into it. CDParent must
						// follow before the outer loop reads its next page, which comes from the
						// controller's current directory.
						upnpInstance.CD(oib.objid);
						upnpInstance.ListDir(0, 1, ctotal);
						upnpInstance.CDParent();
						// A folder with no children keeps size 0, which ListDirectory refuses to
						// enter.
						if (ctotal[0] > 0)
							fsize = ctotal[0];
						if (folderName.lastIndexOf('/') != folderName.length() - 1)
							folderName += '/';

						if (isParentHidden == false) {
							isParentHidden = Global.isAttrHidden(oib.name,
									fsize, 32);
						}

						filej = global.new DirentObj(
								1, cfmt,
								oib.name, folderName, fsize, isParentHidden,
								0, strDate, oib);
					}

					objList.add(filej);
					// Unshowable entries stay in the list but do not count toward pagecount, so
					// more pages may be read.
					if (Global.isListShowable(filej) == true)
						shown++;
				}
				start += listcnt;
				// Paging stops when the server reports no total, or once start reaches total.
				if (total[0] == 0 || start >= total[0])
					break;
			}

			// The result, with start now at the next unread offset, is posted as message 4099 only
			// if a handler is registered; otherwise it is dropped.
			synchronized (servLock) {
				if (eventHandler != null) {
					Global.DirentList dirToShow = new Global().new DirentList(
							sessionId, start, pagecount, total[0], objList);
					Message msg = Message.obtain();
					msg.obj = dirToShow;
					msg.what = 4099;
					eventHandler.sendMessage(msg);
					Global.do_sleep(200);
				}
			}
		}
	}

	/*
	 * Query the BT, remote-control and mirroring services of the current DMR
	 */
	public static void queryServ4CurrentDevice() {
		try {
			String dmruri = "";
			boolean http_get = false;
			if (currentDmr.discovertype == 1) {
				if (((DLNA_DeviceData) (currentDmr.instance)).iconurl != null) {
					dmruri = ((DLNA_DeviceData) (currentDmr.instance)).iconurl[0];
					dmruri = dmruri.substring(0, dmruri.lastIndexOf('/'));
					if (dmruri != null && dmruri.length() > 0) {
						http_get = true;
					}
				}
			} else if (currentDmr.discovertype == 2 && currentDmr.webServPort > 0) {
				dmruri = "http://"+currentDmr.localip+":"+currentDmr.webServPort+"/upnp";
				if (dmruri != null && dmruri.length() > 0) {
					http_get = true;
				}
			}

			String strBT = null;
			if (http_get == true) {
				strBT = dmruri + "/btserv.txt";
				String btBuf = null;
				String saveAs = Global.SYSPATH + "/btserv.txt";
				Global.DeleteFile(saveAs);
				Global.doHttpRequest(null, "GET", "", strBT, "", null, null, "", 0, 0,
						1, saveAs);
				btBuf = Global.ReadFileString(saveAs, "GBK");
				Global.DeleteFile(saveAs);
				if (btBuf != null && btBuf.length() > 0) {
					Log.i(Global.LOGTAG, "DLNA Query DMR: BTSERV is "
							+ btBuf);
					// The BT value is stored on the device and posted with message 28679.
					currentDmr.BtServ = btBuf;
					synchronized (servLock) {
						if (eventHandler != null) {
							Message msg = Message.obtain();
							msg.what = 28679;
							msg.obj = currentDmr.BtServ;
							eventHandler.sendMessage(msg);
						}
					}
				}

			} // End of get BTServ
			String strRC = null;
			if (http_get == true) {
				strRC = dmruri + "/rcserv.txt";
				String rcBuf = null;
				String saveAs = Global.SYSPATH + "/rcserv.txt";
				Global.DeleteFile(saveAs);
				Global.doHttpRequest(null, "GET", "", strRC, "", null, null, "", 0, 0, 1,
						saveAs);
				rcBuf = Global.ReadFileString(saveAs, "GBK");
				Global.DeleteFile(saveAs);
				if (rcBuf != null && rcBuf.length() > 0) {
					// rcserv.txt must hold a plain integer, the port InjectRemoteEvent's sender
					// uses. Any other text throws here and also skips the rcmirror.txt fetch.
					currentDmr.RcServ = Integer.parseInt(rcBuf);
					synchronized (servLock) {
						if (eventHandler != null) {
							eventHandler.sendEmptyMessage(28678);
						}
					}

					Log.i(Global.LOGTAG, "DLNA Query DMR: RCSERV is "
							+ currentDmr.RcServ);
				}

				strRC = dmruri + "/rcmirror.txt";
				rcBuf = null;
				saveAs = Global.SYSPATH + "/rcmirror.txt";
				Global.DeleteFile(saveAs);
				Global.doHttpRequest(null, "GET", "", strRC, "", null, null, "", 0, 0, 1, saveAs);
				rcBuf = Global.ReadFileString(saveAs, "GBK");
				Global.DeleteFile(saveAs);
				if (rcBuf != null && rcBuf.length() > 0) {
					currentDmr.RcMirror = rcBuf;
					if(currentDmr.RcMirror.contains(currentDmr.localip) == false){
						int ppos = currentDmr.RcMirror.lastIndexOf(':');
						currentDmr.RcMirror = "http://"+currentDmr.localip+currentDmr.RcMirror.substring(ppos);
					}
					synchronized (servLock) {
						if (eventHandler != null) {
							eventHandler
									.sendEmptyMessage(28678);
						}
					}
					Log.i(Global.LOGTAG, "DLNA Query DMR: RCMIRROR is "
							+ currentDmr.RcMirror);
				}

			}
		} catch (Exception e) {

		}
	}

	public static String queryPassword4Device(final Object obj) {
		String passwd = "";
		// Fetches dmr-qp.txt from the directory of the device's first icon URL and returns what
		// was read. An empty string comes back when the device has no icon URL or a step throws.
		try {
			String dmruri = "";
			if (((DLNA_DeviceData) obj).iconurl != null) {
				dmruri = ((DLNA_DeviceData) obj).iconurl[0];
				dmruri = dmruri.substring(0, dmruri.lastIndexOf('/'));
				String strPwd = null;

				// Get the Preference Password
				strPwd = dmruri + "/dmr-qp.txt";
				String saveAs = Global.SYSPATH + "/dmr-qp.txt";
				Global.DeleteFile(saveAs);
				Global.doHttpRequest(null, "GET", "", strPwd, "", null, null, "", 0, 0, 1, saveAs);
				String rcBuf = Global.ReadFileString(saveAs, "GBK");
				Global.DeleteFile(saveAs);
				passwd = rcBuf;
				if (rcBuf != null && rcBuf.length() > 0) {
					// A non-empty value waits for Global.jni2Loaded, at most 7000 ms in 50 ms
					// steps (140 polls), before returning.
					int icount = 7000;
					for (; icount > 0 && !Global.jni2Loaded; icount -= 50) {
						Global.do_sleep(50);
					}

					Log.i(Global.LOGTAG, "DLNA Query DMR: PASSWD is set");
				}
			}
		} catch (Exception e) {

		}

		return passwd;
	}

	/**
	 * Receives controller callbacks, and the replies Upnp_InvokeAction parses, and turns them into
	 * play_State changes and handler messages. The result callbacks that act first drop replies
	 * when no DMR is selected, or when the reporting device's name differs from
	 * currentDmr.hostname. A reply without a device name passes.
	 */
	private class UPnPListener implements UpnpControllerInterface {

		/**
		 * Builds a type 1 DeviceObj for every discovered server and posts the whole list as
		 * message 4097, an empty list included. The 200 ms pause is taken while holding servLock.
		 */
		public void OnUpdateServerDevice() {
			Log.i(Global.LOGTAG, "DLNA Update DMS");
			List<DLNA_DeviceData> deviceList_net = null;
			List<Global.DeviceObj> device_list = new ArrayList<Global.DeviceObj>();
			deviceList_net = upnpInstance.GetMS();
			if (deviceList_net != null && deviceList_net.size() > 0) {
				int listcnt = deviceList_net.size();
				for (int i = 0; i < listcnt; i++) {
					DLNA_DeviceData dev = deviceList_net.get(i);
					DLNA_DeviceData enListDev = clone_DLNA_DeviceData(dev);
					Log.i(Global.LOGTAG, "DLNA found DMS: " + enListDev.localip
							+ "(" + enListDev.devicename + ")");
					Global.DeviceObj fid = (new Global()).new DeviceObj(
							1, 1,
							enListDev.devicename, enListDev.localip,
							(enListDev.iconurl == null) ? ""
									: enListDev.iconurl[0], false, enListDev,
							"", "");
					device_list.add(fid);
				}
			}

			synchronized (servLock) {
				if (eventHandler != null) {
					Message msg = Message.obtain();
					msg.what = 4097;
					msg.obj = device_list;
					eventHandler.sendMessage(msg);
					Global.do_sleep(200);
				}
			}

		}

		public void OnUpdateRenderDevice() {
			Log.i(Global.LOGTAG, "DLNA Update DMR");

			List<DLNA_DeviceData> deviceList_net = null;
			List<Global.DeviceObj> device_list = new ArrayList<Global.DeviceObj>();
			deviceList_net = upnpInstance.GetMR();
			if (deviceList_net != null && deviceList_net.size() > 0) {
				int listcnt = deviceList_net.size();
				for (int i = 0; i < listcnt; i++) {
					DLNA_DeviceData dev = deviceList_net.get(i);
					DLNA_DeviceData enListDev = clone_DLNA_DeviceData(dev);
					// Renderers rejected by the UUID prefix table are left out. For one specific
					// man value, each remaining device is also asked for a password, and a
					// non-empty answer marks it protected.
					if (FilterOutRenderDevice(enListDev.URN) == false)
						continue;

					String ProtectHint = "";
					if(man.compareToIgnoreCase("ZTE_OFFICE") == 0)
						ProtectHint = queryPassword4Device(enListDev);

					boolean isPriv = (ProtectHint != null && ProtectHint
							.length() > 0) ? true : false;
					Log.i(Global.LOGTAG, "DLNA found DMR: "
							+ enListDev.localip + "(" + enListDev.devicename
							+ "), PROT = " + isPriv);
					Global.DeviceObj fir = (new Global()).new DeviceObj(
							2, 1,
							enListDev.devicename, enListDev.localip,
							(enListDev.iconurl == null) ? ""
									: enListDev.iconurl[0], isPriv, enListDev,
							"", ProtectHint);
					device_list.add(fir);
				}
			}

	    	synchronized (servLock) {
				if (eventHandler != null) {
					Message msg = Message.obtain();
					// Posted as 4098 even when the list is empty.
					msg.what = 4098;
					msg.obj = device_list;
					eventHandler.sendMessage(msg);
					Global.do_sleep(200);
				}
			}

		}

		/**
		 * Ends the start Play began when the renderer refuses the URI. A reply for no device or
		 * another device only bumps dmr_sessionId. Success posts 28680. Failure resets
		 * user_Playing and play_State to 0 and posts 28675, then 28677 with the hostname for error
		 * 401, or 28673 for any other code.
		 */
		public void OnSetAVTransportURIResult(int errorCode,
				DLNA_DeviceData instanceID) {
			if(currentDmr ==null || instanceID ==null)
			{
				DelegateUPnP.dmr_sessionId++; // Cancelled
				return;
			}
			if(instanceID.devicename !=null && currentDmr.hostname.equals(instanceID.devicename) == false)
			{
				DelegateUPnP.dmr_sessionId++; // Cancelled
				return;
			}
			Log.i(Global.LOGTAG, "SetAVTransportURI = " + errorCode);

			synchronized (servLock) {
				if (errorCode == 0) {
					if (eventHandler != null)
						eventHandler.sendEmptyMessage(28680);
				} else {
					DelegateUPnP.dmr_sessionId++; // Cancelled
					Global.user_Playing = 0;
					Global.play_State = 0;
					if (eventHandler != null) {
						eventHandler
								.sendEmptyMessage(28675);
					}
					if(errorCode == 401) {
						if (eventHandler != null){
							Message msg = Message.obtain();
							msg.what = 28677;
							msg.obj = currentDmr.hostname;
							eventHandler.sendMessage(msg);
						}

					} else {
						if (eventHandler != null)
							eventHandler.sendEmptyMessage(28673);
					}

				}
			}
		}

		public void OnPlayResult(int errorCode, DLNA_DeviceData instanceID) {
			// These resets happen for every play reply, even one for another device.
			DelegateUPnP.dmr_sessionId++; // Post Cancelled
			DelegateUPnP.user_DuringSeek = 0;
			if(currentDmr ==null || instanceID ==null)
			{
				return;
			}
			if(instanceID.devicename !=null && currentDmr.hostname.equals(instanceID.devicename) == false)
			{
				return;
			}

			Log.i(Global.LOGTAG, "Play = " + errorCode);

			synchronized (servLock) {
				// Only the first play result after a stop sets state 2 and user_Playing; a refused
				// one ends that start with state 0 and the failure message instead. Later results
				// only send the refresh message.
				if (Global.user_Playing == 0 && errorCode != 0) {
					Global.play_State = 0;
					if (eventHandler != null)
						eventHandler.sendEmptyMessage(28673);
				} else if (Global.user_Playing == 0) {
					Global.play_State = 2;
					Global.user_Playing = 1;
					if (eventHandler != null)
						eventHandler
								.sendEmptyMessage(28674);
					if (eventHandler != null)
						eventHandler
								.sendEmptyMessage(28675);
				}

				// Every accepted play reply ends with message 28678.
				if (eventHandler != null)
					eventHandler
					.sendEmptyMessage(28678);
			}

		}

		public void OnGetMediaInfoResult(int errorCode,
				DLNA_DeviceData instanceID, DLNA_MediaInfo info) {
			if(currentDmr ==null || instanceID ==null)
			{
				return;
			}
			if(instanceID.devicename !=null && currentDmr.hostname.equals(instanceID.devicename) == false)
			{
				return;
			}
		}

		public void OnGetPositionInfoResult(int errorCode,
				DLNA_DeviceData instanceID, DLNA_PositionInfo info) {
			if(currentDmr ==null || instanceID ==null)
			{
				return;
			}
			if(instanceID.devicename !=null && currentDmr.hostname.equals(instanceID.devicename) == false)
			{
				return;
			}
			if(errorCode != 0)
				return;

			int time_now, time_total;
			// Absolute time, not relative time, is reported as the position; both values are
			// narrowed to int for the message's arg1 and arg2.
			time_now = (int) info.abs_time;
			time_total = (int) info.track_duration;

			synchronized (servLock) {
				if (eventHandler != null) {
					Message msg = Message.obtain();
					msg.what = 28676;
					msg.arg1 = time_now;
					msg.arg2 = time_total;
					eventHandler.sendMessage(msg);
				}
			}
		}

		public void OnGetTransportInfoResult(int errorCode,
				DLNA_DeviceData instanceID, DLNA_TransportInfo info) {
			if(currentDmr ==null || instanceID ==null)
			{
				return;
			}
			if(instanceID.devicename !=null && currentDmr.hostname.equals(instanceID.devicename) == false)
			{
				return;
			}
			if(errorCode != 0)
				return;

			// While idle or starting (states 0 or 1), replies change nothing, so a STOPPED
			// reported before playback begins can't undo the start Play set. States other than
			// PLAYING, PAUSED_PLAYBACK and STOPPED leave play_State as it was but still post
			// 28675.
			if (Global.play_State == 0 || Global.play_State == 1)
				return;

			synchronized (servLock) {
				if (errorCode == 0 && info != null) {
					if (info.cur_transport_state.equalsIgnoreCase("PLAYING")) {
						Global.play_State = 2;

					} else if (info.cur_transport_state
							.equalsIgnoreCase("PAUSED_PLAYBACK")) {
						Global.play_State = 3;
					} else if (info.cur_transport_state
							.equalsIgnoreCase("STOPPED")) {
						Global.play_State = 0;
					}
					if (eventHandler != null)
						eventHandler
								.sendEmptyMessage(28675);
				}
			}
		}

		public void OnGetCurrentTransportActionsResult(int errorCode,
				DLNA_DeviceData instanceID) {
		}

		public void OnGetDeviceCapabilitiesResult(int errorCode,
				DLNA_DeviceData instanceID) {
		}

		public void OnGetTransportSettingsResult(int errorCode,
				DLNA_DeviceData instanceID, DLNA_TransportSettings info) {
		}

		public void OnStopResult(int errorCode, DLNA_DeviceData instanceID) {
		}

		public void OnPauseResult(int errorCode, DLNA_DeviceData instanceID) {
		}

		public void OnSeekResult(int errorCode, DLNA_DeviceData instanceID) {
			// The counter is never lowered below 0.
			if (user_DuringSeek > 0)
				user_DuringSeek--;
		}

		public void OnNextResult(int errorCode, DLNA_DeviceData instanceID) {
		}

		public void OnPreviousResult(int errorCode, DLNA_DeviceData instanceID) {
		}

		public void OnSetPlayModeResult(int errorCode,
				DLNA_DeviceData instanceID) {
		}

		public void OnGetCurrentConnectionInfoResult(int errorCode,
				DLNA_DeviceData instanceID, DLNA_ConnectionInfo info) {
		}

		public void OnGetVolumeResult(int errorCode,
				DLNA_DeviceData instanceID, String channelName, int currentVolume) {
			if(currentDmr ==null || instanceID ==null)
			{
				return;
			}
			if(instanceID.devicename !=null && currentDmr.hostname.equals(instanceID.devicename) == false)
			{
				return;
			}
			if(errorCode != 0)
				return;

			Log.i(Global.LOGTAG, channelName + " Volume = " + currentVolume);

			// Posted as 4100 with the volume in arg1; failed replies post nothing.
			synchronized (servLock) {
				if (eventHandler != null) {
					Message msg = Message.obtain();
					msg.what = 4100;
					msg.arg1 = currentVolume;
					eventHandler.sendMessage(msg);
				}
			}
		}

		public void OnSetVolumeResult(int errorCode,
				DLNA_DeviceData instanceID) {
		}

		public void OnGetMuteResult(int errorCode, DLNA_DeviceData instanceID,
				String channelName, boolean enableMute) {
		}

		public void OnSetMuteResult(int errorCode, DLNA_DeviceData instanceID) {
		}

		public void OnGetProtocolInfoResult(int errorCode,
				DLNA_DeviceData instanceID, List<String> sourcelist,
				List<String> sinklist) {
		}

		public void OnGetCurrentConnectionIDsResult(int errorCode,
				DLNA_DeviceData instanceID, String connectionIDs) {
		}

		public void OnMRStateVariablesChanged(int errorCode, String lastChange) {
		}

	}

	/**
	 * One queued SOAP request. devData holds the result of clone2 taken when the packet is built,
	 * so the worker posts with the device values of that moment. requestSize is the envelope
	 * length, and the worker skips a packet whose size is 0.
	 */
	private class UpnpActionPacket implements Serializable {
		public Global.DeviceObj devData;
		public String serverPath;
		public String actionFullName;
		public String requestMsg;
		public int requestSize;

		public UpnpActionPacket(final Global.DeviceObj devData,
				final String serverPath, final String actionFullName,
				final String requestMsg, final int requestSize) {
			this.devData = devData.clone2();
			this.serverPath = serverPath;
			this.actionFullName = actionFullName;
			this.requestMsg = requestMsg;
			this.requestSize = requestSize;
		}
	}
}
