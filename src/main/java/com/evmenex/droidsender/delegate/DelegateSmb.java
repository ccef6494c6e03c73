package com.evmenex.droidsender.delegate;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.evmenex.droidsender.SenderApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

/**
 * Samba servers of the sender: the addresses added by hand are probed with jcifs, and each one
 * that answers goes to the handler as 8193 (TreeMap of DeviceObj by name); 8197 ends a refresh.
 * The current folder of the browsed server is currentHost.cwd ("smb://host/share/dir/").
 */
public class DelegateSmb {
    public static Global.DeviceObj currentHost = null;

    private Handler handler = null;
    private final List<String> manualIps = new ArrayList<String>();
    private final TreeMap<String, Global.DeviceObj> servers = new TreeMap<String, Global.DeviceObj>();

    public DelegateSmb() {
    }

    public void StartService(Context ctx, Handler h) {
        handler = h;
        RefreshServers("");
    }

    public void addManualIpAddr(String ip) {
        synchronized (manualIps) {
            if (ip == null || manualIps.contains(ip)) return;
            manualIps.add(ip);
        }
        RefreshServers(ip);
    }

    /** Probes the given address, or every known one when it is empty, on a worker thread. */
    public void RefreshServers(final String only) {
        new Thread() {
            public void run() {
                List<String> ips;
                synchronized (manualIps) {
                    ips = new ArrayList<String>(manualIps);
                }
                for (String ip : ips) {
                    if (only != null && only.length() > 0 && !only.equals(ip)) continue;
                    String user = SenderApplication.SmbUnameMap.get(ip), pass = SenderApplication.SmbPasswdMap.get(ip);
                    try {
                        String url = "smb://" + ip + "/";
                        SmbFile f = user == null ? new SmbFile(url) : new SmbFile(url, new NtlmPasswordAuthentication(null, user, pass));
                        f.setConnectTimeout(5000);
                        f.listFiles();
                        Global.DeviceObj d = new Global().new DeviceObj(1, 2, ip, ip, "", user != null, null, user == null ? "" : user, pass == null ? "" : pass);
                        d.ROOT = url;
                        d.ResetCwd();
                        synchronized (servers) {
                            servers.put(ip, d);
                        }
                    } catch (Exception e) {
                        synchronized (servers) {
                            servers.remove(ip);
                        }
                    }
                }
                Handler h = handler;
                if (h == null) return;
                Message msg = Message.obtain();
                msg.what = 8193;
                synchronized (servers) {
                    msg.obj = new TreeMap<String, Global.DeviceObj>(servers);
                }
                h.sendMessage(msg);
                h.sendEmptyMessage(8197);
            }
        }.start();
    }
}
