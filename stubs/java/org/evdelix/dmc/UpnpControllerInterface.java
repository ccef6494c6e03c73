// Stand-in for the UPnP control point SDK's callback interface: UpnpController calls these from
// its own threads. errorCode 0 is success, otherwise the UPnP errorCode of the device's reply.
package org.evdelix.dmc;

import java.util.List;

public interface UpnpControllerInterface {
    void OnUpdateServerDevice();
    void OnUpdateRenderDevice();
    void OnSetAVTransportURIResult(int errorCode, DLNA_DeviceData dev);
    void OnPlayResult(int errorCode, DLNA_DeviceData dev);
    void OnGetMediaInfoResult(int errorCode, DLNA_DeviceData dev, DLNA_MediaInfo info);
    void OnGetPositionInfoResult(int errorCode, DLNA_DeviceData dev, DLNA_PositionInfo info);
    void OnGetTransportInfoResult(int errorCode, DLNA_DeviceData dev, DLNA_TransportInfo info);
    void OnGetCurrentTransportActionsResult(int errorCode, DLNA_DeviceData dev);
    void OnGetDeviceCapabilitiesResult(int errorCode, DLNA_DeviceData dev);
    void OnGetTransportSettingsResult(int errorCode, DLNA_DeviceData dev, DLNA_TransportSettings info);
    void OnStopResult(int errorCode, DLNA_DeviceData dev);
    void OnPauseResult(int errorCode, DLNA_DeviceData dev);
    void OnSeekResult(int errorCode, DLNA_DeviceData dev);
    void OnNextResult(int errorCode, DLNA_DeviceData dev);
    void OnPreviousResult(int errorCode, DLNA_DeviceData dev);
    void OnSetPlayModeResult(int errorCode, DLNA_DeviceData dev);
    void OnGetCurrentConnectionInfoResult(int errorCode, DLNA_DeviceData dev, DLNA_ConnectionInfo info);
    void OnGetVolumeResult(int errorCode, DLNA_DeviceData dev, String channelName, int currentVolume);
    void OnSetVolumeResult(int errorCode, DLNA_DeviceData dev);
    void OnGetMuteResult(int errorCode, DLNA_DeviceData dev, String channelName, boolean enableMute);
    void OnSetMuteResult(int errorCode, DLNA_DeviceData dev);
    void OnGetProtocolInfoResult(int errorCode, DLNA_DeviceData dev, List<String> sourcelist, List<String> sinklist);
    void OnGetCurrentConnectionIDsResult(int errorCode, DLNA_DeviceData dev, String connectionIDs);
    void OnMRStateVariablesChanged(int errorCode, String lastChange);
}
