/*
 * Represents a node of the app's menu tree and builds that tree. initWithXml turns the dicts read
 * from menu.xml into items and links each one to its parent. initWithTable turns the server's
 * onlinemenu table into a separate tree under a container, with ids shifted by ONLINE_ID_OFFSET,
 * and merge then moves that tree's top items below the matching items of the local tree. Find
 * searches from Global.root recursively, and getIntent resolves an item's class name through
 * ResourceManager to open its screen. The static view arrays are shared between TestConnection and
 * CheckConnection.
 */
package nl.fenrira.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One entry of the menu tree (Global.root). The tree is read from res/raw/menu.xml (initWithXml)
 * and can be extended with the menu the server sends (initWithTable, merge). Screens get the entry
 * as the int extra "menuitemid" and look it up again with Find.
 */
public class MenuItem {
	/** Rows of the connection check (CheckConnection): header, status text and icon per row. */
	public static TextView[] titles = new TextView[3];
	public static TextView[] status = new TextView[3];
	public static ImageView[] check = new ImageView[3];

	/** Items from the server's menu get this added to their id, so they never clash with menu.xml. */
	private static final int ONLINE_ID_OFFSET = 100000;

	/**
	 * 0 marks the root. menu.xml ids are used as given, and server ids are offset.
	 */
	public int MenuID = 0;
	/**
	 * -1 when no parent id was given. initWithTable rewrites it to the parent's offset MenuID when
	 * the parent is in the same table.
	 */
	public int ParentID = -1;
	public String Name = "";
	public String Description = "";
	public String ImageName = "";
	public boolean showImage = false;
	public boolean Visible = true;
	public boolean ReadOnly = false;
	public String Rights = "";
	public String Adapter = "";
	public String loaderTask = null;
	public String openAction = null;
	public String CacheKey = null;
	public String SortKey = null;
	public boolean sort = false;
	public boolean sectioned = false;
	public String SectionHeader = null;
	public String DisplayFields = null;
	public int Headerkolom = -1;
	public boolean LastColumnRightAlignment = false;
	public String TableName = "";
	public String Sleutelveld = null;
	public int CurrentKey = 0;
	/**
	 * Four slots: fromXml fills them from a comma list, and setTitleIcons replaces the whole
	 * array.
	 */
	public String[] titleIcon = { "", "", "", "" };
	public HashMap<String, Object> Settings = null;
	public List<MenuItem> Subitems = new ArrayList<MenuItem>();

	/** Short name of the Activity that shows this item; empty for an action entry. */
	private String className = "";
	private boolean closeOnSelection = false;
	/**
	 * Set only through addSubitem, so Parent() is null for the root and for items that are not yet
	 * linked.
	 */
	private MenuItem parent = null;

	public MenuItem Parent() {
		return parent;
	}

	private void addSubitem(MenuItem item) {
		// Only sets the back link and appends. The item stays in any list it was already in, such
		// as the online container's Subitems after merge.
		item.parent = this;
		Subitems.add(item);
	}

	/**
	 * The item with this id below Global.root (0 is the root itself); null when there is no menu
	 * or no such item.
	 */
	public static MenuItem Find(int menuID) {
		// Negative ids return null at once, so the -1 of the online container or of an unset id is
		// never searched for.
		if (menuID < 0 || Global.root == null) return null;
		return Global.root.findById(menuID);
	}

	private MenuItem findById(int menuID) {
		// Depth-first in Subitems order; with duplicate ids, the first one met wins.
		if (MenuID == menuID) return this;
		for (MenuItem item : Subitems) {
			MenuItem found = item.findById(menuID);
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * The child whose name, as written or as shown, equals the given text.
	 */
	public MenuItem FindByName(String name) {
		for (MenuItem item : Subitems) {
			// Three tries per child, each ignoring case: the raw Name, the resolved title, and the
			// title with tag-like text removed. Example: a title "<b>Agenda</b>" matches "agenda".
			if (item.Name.equalsIgnoreCase(name) || item.getName().equalsIgnoreCase(name)
					|| item.getName().replaceAll("<[^>]*>", "").equalsIgnoreCase(name)) {
				return item;
			}
		}
		return null;
	}

	public List<MenuItem> VisibleItems() {
		List<MenuItem> items = new ArrayList<MenuItem>();
		for (MenuItem item : Subitems) {
			if (item.Visible) items.add(item);
		}
		return items;
	}

	public int VisibleItemsCount() {
		return VisibleItems().size();
	}

	/**
	 * The title: the name, or the shared value it names when it starts with "@".
	 */
	public String getName() {
		return Global.resolveToken(Name);
	}

	public String getSleutelveld() {
		return Sleutelveld;
	}

	public int getActiveKey() {
		return CurrentKey;
	}

	public boolean CloseOnSelection() {
		return closeOnSelection;
	}

	/**
	 * Shows icon as the first title icon and clears the others.
	 */
	public void setTitleIcons(String icon) {
		// Replaces the whole array rather than its first slot, so icons that menu.xml put in slots
		// 1 to 3 are dropped.
		titleIcon = new String[] { Global.DBString(icon), "", "", "" };
	}

	public String[] getActiveTitleIcon() {
		return titleIcon;
	}

	/**
	 * Intent for the screen of this item with extra "menuitemid"; null when the item has no
	 * screen or its class is not found.
	 */
	public Intent getIntent(Context context) {
		if (Global.IsNullOrEmpty(className)) return null;
		Class<?> screen = ResourceManager.getClass(className);
		if (screen == null) return null;
		Intent intent = new Intent(context, screen);
		intent.putExtra("menuitemid", MenuID);
		return intent;
	}

	// openAction methods: the lists of the coming week kept in the local database, shown while
	// the loader task asks the server.

	public Object LocalRoosterwijzigingen() {
		// The Count call's return value is ignored; only the shared value read afterwards is
		// returned.
		Global.RoosterwijzigingenCount();
		return Global.GetSharedValue("localRoosterwijzigingenTable");
	}

	public Object LocalToetsen() {
		Global.ToetsenCount();
		return Global.GetSharedValue("localToetsenTable");
	}

	public Object LocalMededelingen() {
		Global.MededelingenCount();
		return Global.GetSharedValue("localMededelingenTable");
	}

	/**
	 * openAction of the connection test: shows the three rows (icon, header, status) in a dialog
	 * on the menu screen and lets CheckConnection fill them.
	 */
	public Object TestConnection() {
		// Needs a Context in the shared value "context"; both the dialog and CheckConnection use
		// it.
		Context context = (Context) Global.GetSharedValue("context");
		LinearLayout rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		// Each run replaces the static row views with the rows of the new dialog.
		for (int i = 0; i < 3; i++) {
			View row = LayoutInflater.from(context).inflate(R.layout.menurow, rows, false);
			check[i] = (ImageView) row.findViewById(R.id.image);
			titles[i] = (TextView) row.findViewById(R.id.name);
			status[i] = (TextView) row.findViewById(R.id.description);
			rows.addView(row);
		}
		new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.CustomAlertTextColor)).setTitle(getName()).setView(rows).setPositiveButton("Ok", null).show();
		new CheckConnection().execute(context);
		return null;
	}

	private static String text(Map<String, Object> values, String key) {
		Object value = values.get(key);
		// Trims the text form; a missing key gives null, so callers can tell absent from empty.
		return value == null ? null : value.toString().trim();
	}

	private static String text(Map<String, Object> values, String key, String defaultValue) {
		String value = text(values, key);
		return value == null ? defaultValue : value;
	}

	private static boolean bool(Map<String, Object> values, String key, boolean defaultValue) {
		String value = text(values, key);
		if (value == null) return defaultValue;
		return Global.DBBool(value);
	}

	private static int number(Map<String, Object> values, String key, int defaultValue) {
		String value = text(values, key);
		// An empty string also falls back to the default, unlike text with a default.
		return Global.IsNullOrEmpty(value) ? defaultValue : Global.DBInt(value);
	}

	@SuppressWarnings("unchecked")
	private static MenuItem fromXml(HashMap<String, Object> raw) {
		Map<String, Object> values = new HashMap<String, Object>();
		for (Map.Entry<String, Object> entry : raw.entrySet()) {
			// Keys are trimmed and lower-cased, so " ParentID" and "parentid" in the XML both
			// match.
			values.put(entry.getKey().trim().toLowerCase(), entry.getValue());
		}
		// A dict without an id, or with a blank one, yields no item.
		if (Global.IsNullOrEmpty(text(values, "id"))) return null;
		MenuItem item = new MenuItem();
		item.MenuID = number(values, "id", 0);
		item.ParentID = number(values, "parentid", -1);
		item.Name = text(values, "name", "");
		item.Description = text(values, "description", "");
		item.ImageName = text(values, "imagename", "");
		item.showImage = bool(values, "showimage", false);
		item.Visible = bool(values, "visible", true);
		item.ReadOnly = bool(values, "readonly", false);
		item.Rights = text(values, "rights", "");
		item.className = text(values, "class", "");
		item.Adapter = text(values, "adapter", "");
		item.loaderTask = text(values, "loadertask");
		item.openAction = text(values, "openaction");
		item.CacheKey = text(values, "cachekey");
		item.SortKey = text(values, "sortkey");
		item.sort = bool(values, "sort", false);
		item.sectioned = bool(values, "sectioned", false);
		item.SectionHeader = text(values, "sectionheader");
		item.DisplayFields = text(values, "displayfields");
		item.Headerkolom = number(values, "headerkolom", -1);
		item.LastColumnRightAlignment = bool(values, "lastcolumnrightalignment", false);
		item.TableName = text(values, "tablename", "");
		item.Sleutelveld = text(values, "sleutelveld");
		item.closeOnSelection = bool(values, "closeonselection", false);
		// Example: "a, b" fills slots 0 and 1 with "a" and "b" and keeps the last two empty; any
		// names after the fourth are ignored.
		String[] icons = text(values, "titleicon", "").split(",");
		for (int i = 0; i < icons.length && i < item.titleIcon.length; i++) {
			item.titleIcon[i] = icons[i].trim();
		}
		// Any other type under settings leaves Settings null.
		if (values.get("settings") instanceof HashMap) {
			item.Settings = (HashMap<String, Object>) values.get("settings");
		}
		return item;
	}

	/**
	 * Builds the tree from the dicts of menu.xml (XMLMenuHandler): the item with id 0 is the root,
	 * every other item goes, in file order, below the item its parentid names (the root when that
	 * is not found). Dicts without an id are skipped.
	 */
	public static MenuItem initWithXml(List<HashMap<String, Object>> menuItems) {
		Map<Integer, MenuItem> items = new LinkedHashMap<Integer, MenuItem>();
		MenuItem root = null;
		if (menuItems != null) {
			for (HashMap<String, Object> raw : menuItems) {
				MenuItem item = fromXml(raw);
				if (item == null) continue;
				// Only the first id-0 item becomes the root; a later one goes into the map like
				// any other item. For a repeated id, the later dict replaces the earlier one but
				// keeps the earlier one's position.
				if (item.MenuID == 0 && root == null) root = item;
				else items.put(item.MenuID, item);
			}
		}
		// With no usable root, an empty MenuItem with id 0 serves as the root.
		if (root == null) root = new MenuItem();
		for (MenuItem item : items.values()) {
			// All items are read before linking, so a child may appear before its parent in the
			// file. An unknown parentid, including the -1 of a missing one, puts the item under
			// the root.
			MenuItem parent = item.ParentID == 0 ? root : items.get(item.ParentID);
			(parent == null ? root : parent).addSubitem(item);
		}
		return root;
	}

	/**
	 * Builds the menu the server sent (table onlinemenu) below an empty container item. Items
	 * hang below the item with their ParentID; items whose parent is not in the table stay at the
	 * top, with ParentID naming the menu.xml item they belong under (see merge).
	 */
	public static MenuItem initWithTable(DataTable onlinemenu) {
		MenuItem container = new MenuItem();
		// -1 keeps the container out of Find, which returns null for negative ids.
		container.MenuID = -1;
		if (onlinemenu == null) return container;
		// Sorting a clone leaves the order of the caller's table unchanged.
		DataTable rows = (DataTable) onlinemenu.clone();
		rows.Sort("volgnr", true);
		Map<Integer, MenuItem> items = new LinkedHashMap<Integer, MenuItem>();
		for (DataRow row : rows) {
			MenuItem item = new MenuItem();
			int id = Global.DBInt(row.get("idDDOnderdeel"));
			// Example: idDDOnderdeel 12 becomes MenuID 100012, which cannot equal any menu.xml id
			// below 100000.
			item.MenuID = ONLINE_ID_OFFSET + id;
			// Still the server's raw parent id here; the linking loop below rewrites it when the
			// parent is in this table.
			item.ParentID = Global.DBInt(row.get("ParentID"));
			item.Name = Global.DBString(row.get("naam"));
			item.Description = Global.DBString(row.get("hint"));
			item.ImageName = Global.DBString(row.get("Image"));
			item.showImage = item.ImageName.length() > 0;
			item.TableName = Global.DBString(row.get("tabelnaam"));
			// A list id wins over a screen id when both are set.
			if (Global.DBInt(row.get("idddlijsten")) > 0) item.className = "BaseList";
			else if (Global.DBInt(row.get("idddscreen")) > 0) item.className = "BaseSchermSchaaf";
			if (item.className.length() > 0) {
				// OnlineData asks the server for the list or card these ids name.
				item.loaderTask = "OnlineData";
				item.Settings = new HashMap<String, Object>();
				item.Settings.put("idddlijsten", row.get("idddlijsten"));
				item.Settings.put("idddscreen", row.get("idddscreen"));
			}
			// Keyed by the raw id, so a later row with the same idDDOnderdeel replaces the earlier
			// one.
			items.put(id, item);
		}
		for (MenuItem item : items.values()) {
			MenuItem parent = items.get(item.ParentID);
			// An item whose parent is outside the table keeps its raw ParentID, which merge then
			// looks for among local MenuIDs. An item that names itself as parent also stays at the
			// top.
			if (parent != null && parent != item) {
				item.ParentID = parent.MenuID;
				parent.addSubitem(item);
			} else {
				container.addSubitem(item);
			}
		}
		for (MenuItem item : items.values()) {
			// Runs after linking, so an item that gained children but has no list or screen opens
			// as a submenu.
			if (item.className.length() == 0 && item.Subitems.size() > 0) item.className = "BaseMenu";
		}
		return container;
	}

	/**
	 * Hangs the top items of an initWithTable result below the items of this tree whose MenuID
	 * equals their ParentID. Items without such a parent are left out.
	 */
	public void merge(MenuItem online) {
		if (online == null) return;
		// Iterates a copy of the container's children. Each parent is searched in this tree only,
		// by the raw server ParentID, and items that are not found are only logged.
		for (MenuItem item : new ArrayList<MenuItem>(online.Subitems)) {
			MenuItem parent = findById(item.ParentID);
			if (parent != null) {
				parent.addSubitem(item);
			} else {
				Log.Trace(String.format("Menu-item %s zonder ouder %d", item.Name, item.ParentID));
			}
		}
	}
}
