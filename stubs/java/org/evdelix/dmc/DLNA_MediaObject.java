// Stand-in for the UPnP control point SDK's item details (resources of a ContentDirectory item).
package org.evdelix.dmc;

import java.util.ArrayList;
import java.util.List;

public class DLNA_MediaObject {
    public static class ItemResource {
        public long m_Size = -1;
        public String m_Resolution;
        public String m_Uri;
    }

    public List<ItemResource> itemresource = new ArrayList<ItemResource>();
    public String m_Date = "";
}
