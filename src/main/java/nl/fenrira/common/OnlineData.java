package nl.fenrira.common;

/**
 * Loader of the lists and cards of the school's online menu (see MenuItem.initWithTable): a list
 * gets the "layout" table and its rows, a card the "screen" table for the item's CurrentKey.
 */
public class OnlineData extends FillDataTask {
  private MenuItem item;

  public OnlineData(BaseWindow context) {
    super(context);
    item = context.menuitem;
  }

  @Override
  protected Object doCall() {
    super.doCall();
    DataTable[] tables = MediusCall.OnlineData(Global.DBInt(item.Settings.get("idddlijsten")), Global.DBInt(item.Settings.get("idddscreen")), item.CurrentKey);
    if (tables == null || tables.length == 0)
      return null;
    return owner instanceof BaseList ? tables : tables[0];
  }

  @Override
  public void onDataAvailable() {
    super.onDataAvailable();
    // The layout row also names the key field the list's card is asked for.
    if (data instanceof DataTable[] && ((DataTable[]) data)[0].size() > 0 && item.Subitems.size() > 0)
      item.Subitems.get(0).Sleutelveld = Global.DBString(((DataTable[]) data)[0].get(0).get("Sleutelveld"));
    ((BaseWindow) owner).setData(data);
    ((BaseWindow) owner).onDataAvailable();
  }
}
