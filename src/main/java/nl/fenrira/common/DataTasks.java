/*
 * Background jobs that fetch school data (schedule changes, tests, homework, notices, attendance,
 * grades, messages, agenda, rights) from the server through MediusCall, or push changes to it, and
 * then store the results in the local database, a controller singleton or a shared value. Each
 * class extends FillDataTask in the same way: the constructor captures its inputs, often the
 * current person id and a date window taken at construction time. doCall then does the remote call
 * and the local storage and returns the result. dataChanged reports whether the owner should
 * refresh, and onDataAvailable hands the data to the owner through setData before calling the
 * owner's onDataAvailable. Several classes pass values to each other through Global shared keys
 * such as "berichtenPage", "nieuweBerichten", "Dag", "StartDay" and "EndDay". Non-static classes
 * can only be created through an enclosing DataTasks instance.
 */
package nl.fenrira.common;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import nl.fenrira.database.database;

/*******************************************************************************
 *
 * Mediuscommunicatie
 *
 ******************************************************************************/
public final class DataTasks {

  /*******************************************************************************************************************
   * 
   * Leerling tasks
   * 
   ******************************************************************************************************************/

  /*******************************************************************************************************************
   * LeerlingRoosterwijzigingen - Haalt de roosterwijzigingen van vandaag t/m 7 dagen vooruit op.
   ******************************************************************************************************************/
  public class LeerlingRoosterwijzigingen extends FillDataTask {
    /**
     * Initialised when the object is built, so the request uses the person id current at
     * construction, not the one current when doCall runs.
     */
    private int               leerlingId = Data.GetidPers();
    private Date              dBegin     = null;
    private Date              dEnd       = null;

    private List<Integer>     changes    = null;

    public LeerlingRoosterwijzigingen(BaseWindow context) {
      super(context);

      // The window starts at the moment of construction, not at midnight, and ends exactly seven
      // days later: built at 14:30 on a Monday, it runs to 14:30 the next Monday.
      Calendar cal = Calendar.getInstance();
      dBegin = cal.getTime();

      cal.add(Calendar.DAY_OF_MONTH, 7);
      dEnd = cal.getTime();
    }

    @Override
    protected Object doCall() {
      super.doCall();
      // The server result is used only when it is an array whose first element is a DataTable; any
      // other shape goes to the else branch.
      Object[] wijzigingen = MediusCall.RoosterWijzigingen(leerlingId, dBegin, dEnd);

      DataTable table = null;
      // Null, empty or non-table results return null and leave the shared table from an earlier
      // run in place.
      if (wijzigingen != null && wijzigingen.length > 0 && wijzigingen[0] instanceof DataTable) {
        table = (DataTable) wijzigingen[0];

        if (table != null) {
          // The fetched rows pass through Global.werkAgendaitemBij with the owning window first,
          // and the returned table replaces the fetched one.
          table = Global.werkAgendaitemBij((BaseWindow) owner, table);

          table.TableName = "agendaitem";
          // The list AddTable returns is kept so that dataChanged can report a refresh when it is
          // non-empty.
          changes = database.AddTable(table, false);

          // Resetting here means an empty table, not the raw server rows, is returned when no
          // local item falls inside the window.
          table = new DataTable();

          // The whole local agendaitem table is scanned, so items stored by earlier fetches or
          // other jobs are also selected if they start inside the window.
          DataTable agendaitems = database.OpenQuery("SELECT idagendaitem, dstart FROM agendaitem");
          String items = "";
          for (int i = 0; i < agendaitems.size(); i++) {
            // The interval is half-open, dstart >= dBegin and dstart < dEnd, and rows with a null
            // dstart are skipped. Built at 14:30, an item starting at 09:00 the same day is left
            // out.
            if (agendaitems.get(i).get("dstart") != null && Global.DBDate(agendaitems.get(i).get("dstart")).compareTo(dBegin) >= 0 && Global.DBDate(agendaitems.get(i).get("dstart")).compareTo(dEnd) < 0) {
              items += agendaitems.get(i).get("idagendaitem") + ",";
            }
          }
          if (items.length() > 0) {
            // Strips the trailing comma, so "12,15," becomes "12,15" and the query reads IN (
            // 12,15 ).
            items = items.substring(0, items.length() - 1);

            // Of the ids in the window, only rows with idtype 13 and one of the listed
            // idAgendaStatus values are kept; the result is then ordered by dstart and then
            // lesuurvan.
            table = database.OpenQuery("SELECT * FROM agendaitem WHERE idagendaitem IN ( " + items + " ) AND idtype = 13 AND idAgendaStatus IN (2,4,5,9,10)");
            table.Sort("dstart,lesuurvan", true);
          }

          if (table != null) {
            for (DataRow row : table) {
              // Three display columns are added for the owner: datum as weekday, day and month
              // name, and begin and end as HH:mm from dstart and dfinish, so a start at 08:30
              // gives begin "08:30".
              Date datum = (Date) row.get("dstart");
              row.put("datum", Global.FormatDate(datum, "EEEE d MMMM"));
              row.put("begin", Global.FormatDate(datum, "HH:mm"));
              row.put("end", Global.FormatDate((Date) row.get("dfinish"), "HH:mm"));
            }
          }
        }

        // Published under this shared key even when the table is empty, so readers of the key see
        // the latest successful result.
        Global.SetSharedValue("localRoosterwijzigingenTable", table);

      }
      else {
        table = null;
      }

      return table;
    }

    @Override
    public boolean dataChanged() {
      // changes stays null until doCall stores a table, so before that only the base class
      // decides.
      return (super.dataChanged() || changes != null && !changes.isEmpty());
    }

    @Override
    public void onDataAvailable() {
      // The data is set on the owner before its onDataAvailable runs, so the owner reads the new
      // rows there.
      super.onDataAvailable();
      ((BaseWindow) owner).setData(data);
      ((BaseWindow) owner).onDataAvailable();
    }
  }

  /*******************************************************************************************************************
   * LeerlingToetsen - Haalt de toetsen voor de komende 7 dagen op.
   ******************************************************************************************************************/
  public class LeerlingToetsen extends FillDataTask {
    private int           leerlingId = Data.GetidPers();
    private Date          dBegin     = null;
    private Date          dEnd       = null;

    private List<Integer> changes    = null;

    public LeerlingToetsen(BaseWindow context) {
      super(context);

      Calendar cal = Calendar.getInstance();
      dBegin = cal.getTime();

      cal.add(Calendar.DAY_OF_MONTH, 7);
      dEnd = cal.getTime();
    }

    @Override
    protected Object doCall() {
      super.doCall();
      Object[] toetsen = MediusCall.Toetsen(leerlingId, dBegin, dEnd);

      DataTable table = null;
      if (toetsen != null && toetsen.length > 0 && toetsen[0] instanceof DataTable) {
        // Same fetch, store and re-query flow as the schedule changes, with a different final
        // filter.
        table = (DataTable) toetsen[0];

        if (table != null) {
          table = Global.werkAgendaitemBij((BaseWindow) owner, table);

          table.TableName = "agendaitem";
          changes = database.AddTable(table, false);

          // The local table is read before the result is reset; the order does not matter because
          // the reset only replaces the returned table.
          DataTable agendaitems = database.OpenQuery("SELECT idagendaitem, dstart FROM agendaitem");
          table = new DataTable();
          String items = "";
          for (int i = 0; i < agendaitems.size(); i++) {
            if (agendaitems.get(i).get("dstart") != null && Global.DBDate(agendaitems.get(i).get("dstart")).compareTo(dBegin) >= 0 && Global.DBDate(agendaitems.get(i).get("dstart")).compareTo(dEnd) < 0) {
              items += agendaitems.get(i).get("idagendaitem") + ",";
            }
          }
          if (items.length() > 0) {
            items = items.substring(0, items.length() - 1);
            // This query keeps items with one of the listed idAgendaLessoort values and idtype 2,
            // 7 or 13, with no status filter, unlike the schedule-change query.
            table = database.OpenQuery("SELECT * FROM agendaitem WHERE idagendaitem IN ( " + items + " ) AND idAgendaLessoort IN (2,3,4,5) AND idtype IN (2,7,13)");
            table.Sort("dstart,lesuurvan", true);
          }

          if (table != null) {
            for (DataRow row : table) {
              // Only the datum column is added here; no begin or end times are formatted.
              row.put("datum", Global.FormatDate((Date) row.get("dstart"), "EEEE d MMMM"));
            }
          }
        }

        // Readers of "localToetsenTable" get the last table stored here.
        Global.SetSharedValue("localToetsenTable", table);

      }
      else {
        table = null;
      }

      return table;
    }

    @Override
    public boolean dataChanged() {
      return (super.dataChanged() || changes != null && !changes.isEmpty());
    }

    @Override
    public void onDataAvailable() {
      super.onDataAvailable();
      ((BaseWindow) owner).setData(data);
      ((BaseWindow) owner).onDataAvailable();
    }
  }

  /*******************************************************************************************************************
   * LeerlingMededelingen - Haalt de mededelingen op.
   ******************************************************************************************************************/

  public class LeerlingMededelingen extends FillDataTask {
    private List<Integer> changes = null;

    public LeerlingMededelingen(BaseWindow context) {
      super(context);
    }

    @Override
    protected Object doCall() {
      super.doCall();

      // Fetches the notices through the cache-keyed query call, passing the current moment and the
      // value from Data.GetidLeer.
      DataTable table = MediusCall.openQueryDDWithCacheKey("SL:Mededeling:GetMededelingenLeer", "mededelingen", new Date(), Data.GetidLeer(), 1);

      if (table != null) {
        table.TableName = "mededelingen";
        // Unlike the agenda tables, this one is stored with the flag true.
        changes = database.AddTable(table, true);
      }

      // Set even when the fetch returned null, so a failed fetch clears the shared notices table.
      Global.SetSharedValue("localMededelingenTable", table);

      return table;
    }

    @Override
    public boolean dataChanged() {
      return (super.dataChanged() || changes != null && !changes.isEmpty());
    }

    @Override
    public void onDataAvailable() {
      super.onDataAvailable();
      ((BaseWindow) owner).setData(data);
      ((BaseWindow) owner).onDataAvailable();
    }
  }

  /*******************************************************************************************************************
   * LeerlingAanwezigheid - Haalt de aanwezigheidsgegevens van de leerling op.
   ******************************************************************************************************************/
  public class LeerlingAanwezigheid extends FillDataTask {

    public LeerlingAanwezigheid(BaseWindow context) {
      super(context);
    }

    @Override
    protected Object doCall() {
      super.doCall();
      // The response goes into the AanwezigheidController singleton, and the owner receives
      // whatever that controller then reports, not the raw response.
      Object[] absenties = MediusCall.leerlingAbsentiesNew();
      if (absenties != null) {
        AanwezigheidController controller = AanwezigheidController.getSingleton();
        controller.setData(absenties);
        return controller.getData();
      }
      // On a null response the controller keeps its earlier state and the owner gets null.
      return null;
    }

    @Override
    public boolean dataChanged() {
      // Always true, so the owner refreshes after every run.
      return true;
    }

    @Override
    public void onDataAvailable() {
      super.onDataAvailable();
      // Owners that are not a BaseWindow get nothing.
      if (owner != null && owner instanceof BaseWindow) {
        ((BaseWindow) owner).setData(data);
        ((BaseWindow) owner).onDataAvailable();
      }
    }
  };

  /*******************************************************************************************************************
   * LeerlingHuiswerk
   ******************************************************************************************************************/
  public class GetHuiswerk extends FillDataTask {
    private int           stamnr = Data.GetidPers();
    private Date          startDate;
    private Date          endDate;
    private List<Integer> changes = null;

    /**
     * This window, from the moment of construction to seven days later, is used only for the
     * server request; the local selection below uses a window that starts at midnight.
     */
    public GetHuiswerk(BaseWindow context) {
      super(context);
      Calendar cal = Calendar.getInstance();
      startDate = cal.getTime();

      cal.add(Calendar.DAY_OF_MONTH, 7);
      endDate = cal.getTime();
    }

    @Override
    protected Object doCall() {
      super.doCall();
      Object[] huiswerk = MediusCall.Huiswerk(stamnr, startDate, endDate);

      DataTable table = null;
      if (huiswerk != null && huiswerk.length > 0 && huiswerk[0] instanceof DataTable) {
        table = (DataTable) huiswerk[0];

        if (table != null) {
          table = Global.werkAgendaitemBij((BaseWindow) owner, table);

          table.TableName = "agendaitem";
          // Stored through AgendaController.Synchronize rather than database.AddTable, and its
          // result is not kept. changes therefore stays null, and dataChanged depends only on the
          // base class.
          AgendaController.getSingleton().Synchronize(table, true);

          table = new DataTable();
          DataTable agendaitems = database.OpenQuery("SELECT idagendaitem, dstart, dfinish, bericht, aantekeningleer FROM agendaitem");
          // Van vandaag 00:00 t/m 7 dagen vooruit
          Calendar cal = Calendar.getInstance();
          // Starting at today's midnight while the request started at construction time means that
          // homework for items earlier today, stored by earlier fetches, is still shown. Built at
          // 15:00, a 09:00 lesson with homework is included.
          cal.set(Calendar.HOUR_OF_DAY, 00);
          cal.set(Calendar.MINUTE, 00);
          cal.set(Calendar.SECOND, 00);
          cal.set(Calendar.MILLISECOND, 00);
          Date dBegin = cal.getTime();
          cal.add(Calendar.DAY_OF_MONTH, 7);
          Date dEnd = cal.getTime();
          String items = "";
          for (int i = 0; i < agendaitems.size(); i++) {
            // An item qualifies when its start or its finish lies in [dBegin, dEnd) and it has a
            // non-empty bericht or a non-empty aantekeningleer.
            if (((agendaitems.get(i).get("dstart") != null && Global.DBDate(agendaitems.get(i).get("dstart")).compareTo(dBegin) >= 0 && Global.DBDate(agendaitems.get(i).get("dstart")).compareTo(dEnd) < 0) || (agendaitems
                .get(i).get("dfinish") != null && Global.DBDate(agendaitems.get(i).get("dfinish")).compareTo(dBegin) >= 0 && Global.DBDate(agendaitems.get(i).get("dfinish")).compareTo(dEnd) < 0))
                && ((agendaitems.get(i).get("bericht") != null && !Global.DBString(agendaitems.get(i).get("bericht")).equalsIgnoreCase("")) || (agendaitems.get(i).get("aantekeningleer") != null && !Global
                    .DBString(agendaitems.get(i).get("aantekeningleer")).equalsIgnoreCase("")))) {
              items += agendaitems.get(i).get("idagendaitem") + ",";
            }
          }
          if (items.length() > 0) {
            items = items.substring(0, items.length() - 1);
            // The left join adds bgemaakt from agendahuiswerk where a row exists, otherwise null.
            // The filter keeps the listed lesson kinds and types and drops status 4 and 5.
            table = database
                .OpenQuery("SELECT a.*, h.bgemaakt FROM agendaitem a LEFT JOIN agendahuiswerk h ON h.idagendaitem = @a.idagendaitem WHERE a.idagendaitem IN ( " + items + " ) AND idAgendaLessoort IN (1,2,3,4,5) AND idtype IN (2,7,13) AND idagendastatus NOT IN (4,5)");
            table.Sort("dstart,lesuurvan", true);
          }

          // No shared value is set here, unlike the schedule-change and test jobs.
          if (table != null) {
            for (DataRow row : table) {
              row.put("datum", Global.FormatDate((Date) row.get("dstart"), "EEEE d MMMM"));
            }//for
          }//if
        }//if
      }//if
      else {
        table = null;
      }

      return table;
    }

    @Override
    public boolean dataChanged() {
      return super.dataChanged() || (changes != null && !changes.isEmpty());
    }

    @Override
    public void onDataAvailable() {
      super.onDataAvailable();
      if (owner != null && owner instanceof BaseWindow) {
        ((BaseWindow) owner).setData(data);
        ((BaseWindow) owner).onDataAvailable();
      }
    }

  }

  /*******************************************************************************************************************
   * LeerlingCijferStructuur - Haalt de cijferstructuur op.
   ******************************************************************************************************************/
  public class LeerlingCijferStructuur extends FillDataTask {
    private int  stamnr = Data.GetidPers();
    /**
     * Read at construction, before the request; doCall later writes this value back.
     */
    private Date modifiedDateCijfers = Data.GetDateModified();

    public LeerlingCijferStructuur(BaseWindow context) {
      super(context);
    }

    @Override
    protected Object doCall() {
      super.doCall();
      // The value written back afterwards is the one captured at construction, so any change made
      // to the modified date in between, including during this call, is replaced.
      Object[] structuur = MediusCall.CijferStructuur(stamnr);
      // De modified date pas na het ophalen zetten.
      Data.SetDateModified(modifiedDateCijfers);

      if (structuur != null) {
        CijferController controller = CijferController.getSingleton();
        controller.setDataCijferStructuur(structuur);
        return controller.getVakken();
      }
      // An empty array rather than null, so the owner always receives an array when the request
      // fails.
      return new Object[0];
    }

    @Override
    public boolean dataChanged() {
      return true;
    }

    @Override
    public void onDataAvailable() {
      super.onDataAvailable();
      if (owner != null && owner instanceof BaseWindow) {
        ((BaseWindow) owner).setData(data);
        ((BaseWindow) owner).onDataAvailable();
      }
    }
  };

  /*******************************************************************************************************************
   * LeerlingCijfers
   ******************************************************************************************************************/
  public class LeerlingCijfers extends FillDataTask {
    private int        stamnr;
    private Date       dStart;
    private Date       dFinish;
    /**
     * A separate reference is kept so that doCall can queue a follow-up job with the same window.
     */
    private BaseWindow context;

    public LeerlingCijfers(BaseWindow context) {
      super(context);
      this.context = context;
      stamnr = Data.GetidPers();
      // NODATE is passed as both the start and the end of the grade request.
      dStart = Global.NODATE;
      dFinish = Global.NODATE;
    }

    @Override
    protected Object doCall() {
      super.doCall();
      Object[] cijfers = MediusCall.LeerlingCijfersNew(stamnr, dStart, dFinish);
      CijferController controller = CijferController.getSingleton();
      if (cijfers != null) {
        // On success the global server flag is set and a LeerlingCijferStructuur job is queued for
        // the same window, created through this DataTasks instance, before the grades are stored
        // in the controller.
        Global.doMediusCallToServer = true;
        MediusQueue.add(context, new LeerlingCijferStructuur(context));
        controller.setDataCijfers(cijfers);
      }
      // Returned even when the request failed, so the owner then sees whatever subjects the
      // controller already held.
      return controller.getVakken();
    }

    @Override
    public boolean dataChanged() {
      return true;
    }

    @Override
    public void onDataAvailable() {
      super.onDataAvailable();
      if (owner != null && owner instanceof BaseWindow) {
        ((BaseWindow) owner).setData(data);
        ((BaseWindow) owner).onDataAvailable();
      }
    }
  };

  /*******************************************************************************************************************
   * Communicatie
   * 
   ******************************************************************************************************************/

  /*******************************************************************************************************************
   * AddBericht
   ******************************************************************************************************************/

  public static class AddBericht extends FillDataTask {
    private ArrayList<Integer> berichten  = null;
    private ArrayList<Integer> ontvangers = null;
    private ArrayList<Integer> cc         = null;
    private String             onderwerp  = "";
    private String             inhoud     = "";
    private boolean            prio       = false;
    private ArrayList<Integer> bijlagen   = null;
    private int                idOrg      = 0;
    private int                idOntvangersOrg = 0;
    private int                historyType = 0;

    public AddBericht(Activity context, ArrayList<Integer> berichten, ArrayList<Integer> ontvangers, ArrayList<Integer> cc, String onderwerp, String inhoud, boolean prio, ArrayList<Integer> bijlagen, int idOrg,
        int idOntvangersOrg, int historyType) {
      super(context);

      this.berichten = berichten;
      this.ontvangers = ontvangers;
      this.cc = cc;
      this.onderwerp = onderwerp;
      this.inhoud = inhoud;
      this.prio = prio;
      this.bijlagen = bijlagen;
      this.idOrg = idOrg;
      this.idOntvangersOrg = idOntvangersOrg;
      this.historyType = historyType;

      // Regeleinden omzetten naar HTML
      this.inhoud = inhoud.replace("\r\n", "<br/>").replace("\n", "<br/>").replace("\r", "<br/>");
      // The replacements run \r\n first, so a CRLF pair becomes one <br/> rather than two. This
      // line then prepends an empty paragraph, so "a\r\nb" ends up as "<p></p>a<br/>b". A null
      // inhoud throws NullPointerException in the constructor.
      this.inhoud = String.format("<p></p>%s", this.inhoud);
    }

    @Override
    protected Object doCall() {
      super.doCall();
      // All constructor values are passed through, with null in the sixth position; the call's
      // return value becomes the job's data.
      return MediusCall.eloAddBericht(berichten, ontvangers, cc, onderwerp, inhoud, null, prio, bijlagen, idOrg, idOntvangersOrg, historyType);
    }
  }

  /*******************************************************************************************************************
   * DeleteBericht
   ******************************************************************************************************************/
  public static class DeleteBericht extends FillDataTask {
    private int[] ideloberichten            = null;
    private int[] ideloberichtenontvangers  = null;

    public DeleteBericht(BaseWindow context, int[] eloberichten, int[] eloberichtenontvangers) {
      super(context);

      ideloberichten = eloberichten;
      ideloberichtenontvangers = eloberichtenontvangers;
    }

    @Override
    protected Object doCall() {
      // Does not call super.doCall; the server result is assigned to data directly and returned.
      data = MediusCall.eloDeleteBerichten(ideloberichten, ideloberichtenontvangers);  
      return data;
    }
  }

  /*******************************************************************************************************************
   * SetBerichtGelezenStatus
   ******************************************************************************************************************/
  public static class SetBerichtGelezenStatus extends FillDataTask {
    private int[]   ideloberichten          = null;
    private int[]   ideloberichtenontvangers  = null;
    private boolean gelezen                 = false;

    public SetBerichtGelezenStatus(BaseWindow context, int[] eloberichten, int[] eloberichtenontvangers, boolean gelezenStatus) {
      super(context);

      ideloberichten = eloberichten;
      ideloberichtenontvangers = eloberichtenontvangers;
      // The same job marks messages read or unread depending on this flag.
      gelezen = gelezenStatus;
    }

    @Override
    protected Object doCall() {
      // Like the delete job, this skips super.doCall and stores the server result in data itself.
      data =  MediusCall.eloMarkBerichtenAsRead(ideloberichten, ideloberichtenontvangers, gelezen);  
      return data;
    }
  }

  /*******************************************************************************************************************
   * GetELOBericht
   ******************************************************************************************************************/
  public static class GetELOBericht extends FillDataTask {
    private int idelobericht = -1;

    /**
     * Takes a BaseActivity because onDataAvailable casts the owner to that type.
     */
    public GetELOBericht(BaseActivity context, int idelobericht) {
      super(context);
      
      this.idelobericht = idelobericht;
    }

    @Override
    protected Object doCall() {
      data = MediusCall.GetELOBericht(idelobericht);
      return data;
    }

    @Override
    public void onDataAvailable() {
        super.onDataAvailable();
        ((BaseActivity) owner).setData(data);
        ((BaseActivity) owner).onDataAvailable();
    }
  }

  /*******************************************************************************************************************
   * GetELOBerichten
   ******************************************************************************************************************/
  public static class GetELOBerichtenStatic extends FillDataTask {
    private int mapID = -101;

    public GetELOBerichtenStatic(BaseWindow context) {
      super(context);
      // The map comes from the menu's active key at construction, so the default of -101 applies
      // only until the constructor runs.
      mapID = context.menuitem.getActiveKey();
    }

    @Override
    protected Object doCall() {
      // The page index comes from the shared "berichtenPage" value, which GetElOBerichten sets to
      // 1 when it runs.
      int pageIdx = Global.DBInt(Global.GetSharedValue("berichtenPage"));
        
      data = MediusCall.eloGetBerichten(mapID, pageIdx);
      if (data != null && data instanceof DataTable[]) {
        DataTable postvakin;
        DataTable ontvangers;
        // Acts only when the server returned at least two tables: the messages first, then the
        // recipients.
        if (((DataTable[])data).length > 1) {
            postvakin = ((DataTable[])data)[0];
            postvakin.TableName = "elopostvakin";
            // Messages are always stored with the flag true here.
            database.AddTable(postvakin, true);

            // Alleen voor map -103 worden de ontvangers bijgewerkt.
            if (mapID == -103) {
              ontvangers = ((DataTable[])data)[1];
              ontvangers.TableName = "eloberichtontvangers";
              // Recipients are stored with the flag false, and only for map -103.
              database.AddTable(ontvangers, false);
            }
        }
      }
      
      return data;
    }

    @Override
    public void onDataAvailable() {
        super.onDataAvailable();
        ((BaseList) owner).setData(data);
        ((BaseList) owner).onDataAvailable();
    }
  }

  public class GetELOBerichten extends FillDataTask {
    private int mapID = -101;

    public GetELOBerichten(BaseWindow context) {
      super(context);
      mapID = context.menuitem.getActiveKey();
      // Publishes the current map under "mapID" for other code that reads it.
      Global.SetSharedValue("mapID", mapID);
    }

    @Override
    protected Object doCall() {
      boolean getNieuweBerichten = false;
      // The "new messages" flag and the page index are reset before the request, so each run
      // starts on page 1.
      Global.SetSharedValue("nieuweBerichten", getNieuweBerichten);
      int pageIdx = 1;
      Global.SetSharedValue("berichtenPage", pageIdx);
      data = MediusCall.eloGetBerichten(mapID, pageIdx);
      if (data != null && data instanceof DataTable[]) {
        DataTable postvakin;
        DataTable ontvangers;
        if (((DataTable[])data).length > 1) {
          // Because the flag was reset to false at the start of this method, it is true here only
          // if the shared value was changed after that reset.
          getNieuweBerichten = Global.DBBool(Global.GetSharedValue("nieuweBerichten"));
          if(getNieuweBerichten) {
            // In this branch rows are added with the flag true and nothing is deleted first.
            postvakin = ((DataTable[])data)[0];
            postvakin.TableName = "elopostvakin";
            database.AddTable(postvakin, true);
            
            // Recipients are updated only for map -103 in this branch, but for every map in the
            // replace branch below.
            if (mapID == -103) {
              ontvangers = ((DataTable[])data)[1];
              ontvangers.TableName = "eloberichtontvangers";
              database.AddTable(ontvangers, true);
            }
          }
          else { // !getNieuweBerichten
            // Berichten van deze map eerst verwijderen en daarna opnieuw vullen
            DataTable berichten = database.OpenQuery("SELECT idelobericht FROM elopostvakin WHERE ideloberichtmap = " + mapID);
            // Builds a comma list of this map's local message ids, for example "5,9", so that the
            // deletes below remove those messages and their recipients before the fresh tables are
            // stored.
            String items = "";
            for(DataRow row : berichten) {
              items += Global.DBString(row.get("idelobericht")) + ",";
            }
            if(items.endsWith(",")) {
              items = items.substring(0, items.length() - 1);
            }
            
            database.OpenQuery("DELETE FROM elopostvakin WHERE idelobericht IN ("+ items + ")");
            database.OpenQuery("DELETE FROM eloberichtontvangers WHERE idelobericht IN (" + items + ")");
            
            postvakin = ((DataTable[])data)[0];
            postvakin.TableName = "elopostvakin";
            // Both tables are stored with the flag false after the deletes, so the map's local
            // contents match the first page from the server.
            database.AddTable(postvakin, false);
            
            ontvangers = ((DataTable[])data)[1];
            ontvangers.TableName = "eloberichtontvangers";
            database.AddTable(ontvangers, false);
          }
        }
      }
      return data;
    }

    @Override
    public void onDataAvailable() {
        super.onDataAvailable();
        ((BaseList) owner).setData(new Object[]{true, data});
        ((BaseList) owner).onDataAvailable();
    }
  }

  /*******************************************************************************************************************
   * ELO-mappen
   ******************************************************************************************************************/
  public class ELOMappen extends FillDataTask {
    private List<Integer> changes      = null;

    public ELOMappen(BaseWindow context) {
        super(context);
    }

    @Override
    protected Object doCall() {
        // Skips super.doCall. A single DataTable result is stored as the mapstructuur table.
        data = MediusCall.eloGetMappen();
        if (data != null && data instanceof DataTable) {
            DataTable table = ((DataTable)data);
            table.TableName = "mapstructuur";
            changes = database.AddTable(table, true);
        }
        return data;
    }

    @Override
    public boolean dataChanged() {
        // Reports a change when storing the folder table changed any rows, and otherwise defers to
        // the base class.
        return (changes != null && !changes.isEmpty()) || super.dataChanged();
    }

    @Override
    public void onDataAvailable() {
        super.onDataAvailable();
        if (owner != null && owner instanceof BaseWindow) {
            ((BaseWindow) owner).setData(data);
            ((BaseWindow) owner).onDataAvailable();
        }
    }
  }

  /*******************************************************************************************************************
   * Documenten bij een agendaitem
   ******************************************************************************************************************/
  public static class AgendaitemDocumenten extends FillDataTask {
    private int idagendaitem = 0;

    /**
     * Although any Activity is accepted, onDataAvailable casts the owner to BaseWindow, so callers
     * must pass a BaseWindow.
     */
    public AgendaitemDocumenten(Activity context, int idagendaitem) {
      super(context);
      this.idagendaitem = idagendaitem;
    }

    @Override
    protected Object doCall() {
      super.doCall();
      // Calls the server procedure "GetAgendaitemDocumenten" with the item id as its only argument
      // and parses the reply with DataTableResponse(1).
      return MediusCall.MaestroCall("GetAgendaitemDocumenten", new DataTableResponse(1), new Object[]{idagendaitem});
    }

    @Override
    public void onDataAvailable() {
        super.onDataAvailable();
        ((BaseWindow) owner).setData(data);
        ((BaseWindow) owner).onDataAvailable();
    }
  }
  
  /*******************************************************************************************************************
   * Sessie sluiten
   ******************************************************************************************************************/
  public static class CloseSession extends FillDataTask {

    public CloseSession(BaseWindow context) {
      super(context);
    }

    @Override
    protected Object doCall() {
      super.doCall();
      // Any result of the close call is ignored; the job always returns null.
      MediusCall.CloseSession();
      return null;
    }
  }

  /*******************************************************************************************************************
   * Agendaitem toevoegen
   ******************************************************************************************************************/
  public static class AgendaItemToevoegen extends FillDataTask {
    /**
     * Fields left at their defaults (0 or empty string) are sent as they are, so a job built
     * without one of the builder methods sends type 0 for the current date.
     */
    private int     type          = 0;
    private Date    dag            = new Date();
    private int     lesuurVan     = 0;
    private int     lesuurTm      = 0;
    private String  begintijd     = "";
    private String  eindtijd      = "";
    private String  omschrijving = "";
    private String  bericht       = "";
    private int     idBlok         = 0;
    private String  idsPers       = "";
    private String  idsVak          = "";
    private String  idsLokaal     = "";
    private String  idsBgrp       = "";
    private String  idsStamnrs    = "";

    public AgendaItemToevoegen(Activity context) {
      super(context);
    }

    // Persoonlijke afspraak toevoegen
    public AgendaItemToevoegen PersoonlijkeAfspraak(String onderwerp, String bericht, Date dStart, Date dFinish) {
      // Builder style: sets type 1 and returns this, so the call can be chained straight into
      // queuing.
      type = 1;
      // dag is sent as both the start and the end date, so only the date part of dStart and only
      // the time of day of dFinish reach the server.
      dag = dStart;
      begintijd = MediusLocale.tijdstip.format(dStart);
      eindtijd = MediusLocale.tijdstip.format(dFinish);
      this.omschrijving = onderwerp;
      this.bericht = bericht;

      // The current person id is the only participant, as a string.
      idsStamnrs = Integer.toString(Data.GetidPers());

      return this;
    }

    // Planningsafspraak toevoegen
    public AgendaItemToevoegen PlanningsAfspraak(String onderwerp, String bericht, Date dStart, Date dFinish) {
      // Same as the personal appointment except for type 16.
      type = 16;
      dag = dStart;
      begintijd = MediusLocale.tijdstip.format(dStart);
      eindtijd = MediusLocale.tijdstip.format(dFinish);
      this.omschrijving = onderwerp;
      this.bericht = bericht;

      idsStamnrs = Integer.toString(Data.GetidPers());

      return this;
    }
    
    @Override
    protected Object doCall() {
      super.doCall();
      // The trailing false is a fixed argument; the server's reply becomes the job's data.
      return MediusCall.agendaitemToevoegen(type, omschrijving, bericht, dag, dag, idBlok, lesuurVan, lesuurTm, begintijd, eindtijd, idsLokaal, idsPers, idsStamnrs, idsBgrp, idsVak, false);
    }

    @Override
    public boolean dataChanged() {
      // Besides always reporting a change, this sets the global server flag as a side effect each
      // time it is asked.
      Global.doMediusCallToServer = true;
      return true;
    }
  }

  /*******************************************************************************************************************
   * Agendaitem bewerken
   ******************************************************************************************************************/
  public static class AgendaItemBewerken extends FillDataTask {
    private int idAgendaItem     = -1;
    private int lessoort          = 6;
    private String omschrijving   = "";
    private String bericht        = "";

    private Date dStart      = new Date();
    private Date dFinish     = new Date();
    private String begintijd = "";
    private String eindtijd  = "";

    private boolean notificatie       = false;

    public AgendaItemBewerken(Activity context, int idAgendaItem, int lessoort, String omschrijving, String bericht, Date dStart, Date dFinish, boolean notificatie) {
      super(context);

      this.idAgendaItem = idAgendaItem;
      this.lessoort = lessoort;
      this.omschrijving = omschrijving;
      this.bericht = bericht;
      
      this.dStart = dStart;
      this.dFinish = dFinish;

      // Start and end times are also sent as text formatted with MediusLocale.tijdstip, alongside
      // the full dates.
      begintijd = MediusLocale.tijdstip.format(dStart);
      eindtijd = MediusLocale.tijdstip.format(dFinish);

      this.notificatie = notificatie;
    }

    @Override
    protected Object doCall() {
      super.doCall();
      MediusCall.agendaitemBewerken(idAgendaItem, lessoort, omschrijving, bericht, dStart, dFinish, begintijd, eindtijd, notificatie);
      // A fresh object is returned whatever the server call did, so data is never null after this
      // job.
      return new Object();
    }

    @Override
    public boolean dataChanged() {
      // Sets the global server flag and then leaves the change decision to the base class.
      Global.doMediusCallToServer = true;
      return super.dataChanged();
    }
  }

  /*******************************************************************************************************************
   * Agenda tasks
   * 
   ******************************************************************************************************************/
  /*******************************************************************************************************************
   * GetAfsprakenPerDag
   ******************************************************************************************************************/
  public static class GetAfsprakenPerDag extends FillDataTask {
    /**
     * Both bounds are read from the shared "StartDay" and "EndDay" values when the object is
     * built, so they must be set before construction.
     */
    private Date           startDate = Global.DBDate(Global.GetSharedValue("StartDay"));
    private Date           endDate = Global.DBDate(Global.GetSharedValue("EndDay"));

    public GetAfsprakenPerDag(BaseWindow context) {
      super(context);
    }

    @Override
    protected Object doCall() {
      super.doCall();
      // Unlike the fields, the person id is read when doCall runs.
      return MediusCall.WeekAgenda(Data.GetidPers(), startDate, endDate);
    }

    @Override
    public void onDataAvailable() {
        super.onDataAvailable();
        if (owner != null && owner instanceof BaseWindow) {
            ((BaseWindow) owner).setData(data);
            ((BaseWindow) owner).onDataAvailable();
        }
    }

    @Override
    public boolean dataChanged() {
      return true;
    }
  }
  
  /*******************************************************************************************************************
   * SynchAfgerondStatussen
   ******************************************************************************************************************/
  public static class SynchAfgerondStatussen extends FillDataTask {
    /**
     * Five parallel lists: the entries at index i together describe one status update, so they
     * must stay the same length.
     */
    ArrayList<Integer> agendaitems  = new ArrayList<Integer>();
    ArrayList<Integer> stamnrs      = new ArrayList<Integer>();
    ArrayList<Integer> deelnemertypes = new ArrayList<Integer>();
    ArrayList<Integer> statussen    = new ArrayList<Integer>();
    ArrayList<String>  aantekeningen = new ArrayList<String>();
    
    public SynchAfgerondStatussen(Activity context) {
      super(context);
    }
    
    /**
     * Appends one entry to each list and returns this, so calls can be chained to send several
     * updates.
     */
    public SynchAfgerondStatussen EnkeleStatus(int agendaitem, int stamnr, int deelnemertype, int status, String notitie) {
      this.agendaitems.add(agendaitem);
      this.stamnrs.add(stamnr);
      this.deelnemertypes.add(deelnemertype);
      this.statussen.add(status);
      this.aantekeningen.add(notitie);
      return this;
    }
    
    /**
     * Stores the caller's list references, which discards entries added earlier; later
     * EnkeleStatus calls then add to the caller's lists.
     */
    public SynchAfgerondStatussen MeerdereStatussen(ArrayList<Integer> agendaitems, ArrayList<Integer> stamnrs, ArrayList<Integer> deelnemertypes, ArrayList<Integer> statussen, ArrayList<String> notities) {
      this.agendaitems = agendaitems;
      this.stamnrs = stamnrs;
      this.deelnemertypes = deelnemertypes;
      this.statussen = statussen;
      this.aantekeningen = notities;
      return this;
    }
    
    @Override
    protected Object doCall() {
      super.doCall();
      // The server result is ignored and the job returns null.
      MediusCall.SynchAfgerondStatussen(agendaitems, stamnrs, deelnemertypes, statussen, aantekeningen);
      return null;
    }
  }

  /*******************************************************************************************************************
   * Eigen agenda voor een CreateScreen
   *****************************************************************************************************************/
  public static class EigenAgendaCreateScreen extends FillDataTask {
    private int     leerlingId = Data.GetidPers();
    /**
     * A direct cast of the shared "Dag" value, so it must hold a Date; a missing value throws
     * NullPointerException in the constructor.
     */
    private Date    date       = (Date) Global.GetSharedValue("Dag");
    private boolean changed    = false;

    public EigenAgendaCreateScreen(BaseWindow context) {
      super(context);
      // Changes the same Date object that is held under "Dag", since a cast does not copy it. The
      // hour is set to 12 and the minutes and seconds are left as they were.
      date.setHours(12);
    }

    @Override
    protected Object doCall() {
      Object[] agenda = null;
      DataTable table = null;
      super.doCall();
      // When the job was cancelled before this point, nothing is fetched and null is returned.
      if (!isCancelled) {
        // The same date is sent as start and end, which asks for a single day.
        agenda = MediusCall.EigenAgenda(leerlingId, date, date);
        if (agenda != null && agenda.length > 0 && agenda[0] instanceof DataTable) {
          table = (DataTable) agenda[0];
          
          // The owner is cast to CreateScreen here, so this job needs a CreateScreen owner.
          table = Global.werkAgendaitemBij((CreateScreen) owner, table);

          AgendaController controller = AgendaController.getSingleton();
          // Alleen opslaan als de dag binnen een week voor of na vandaag ligt.
          Calendar cal = Calendar.getInstance();
          // persisten ends up true only when date lies after now minus one week and before now
          // plus one week. With now at Wednesday 10:00, noon next Tuesday is stored, while noon
          // two weeks from now is not.
          cal.add(Calendar.WEEK_OF_YEAR, -1);
          Date minDate = cal.getTime();
          
          boolean persisten = date.after(minDate);

          if (persisten) {
            cal.add(Calendar.WEEK_OF_YEAR, 2);
            minDate = cal.getTime();
            persisten = date.before(minDate);
          }

          // Synchronize receives the persistence decision and returns whether anything changed;
          // that result is kept in changed, but dataChanged ignores it.
          if(table != null)
            changed = controller.Synchronize(table, persisten);
          else
            changed = false;
          
          // The owner receives the controller's day schedule after synchronising, not the fetched
          // table.
          table = controller.dagrooster;
        }
      }
      return table;
    }

    // Altijd true
    @Override
    public boolean dataChanged() {
      return true;
    }

    @Override
    public void onDataAvailable() {
        super.onDataAvailable();
        if (owner != null && owner instanceof CreateScreen) {
            ((CreateScreen) owner).setData(data);
            ((CreateScreen) owner).onDataAvailable();
        }
    }
  }

  /*******************************************************************************************************************
   * Eigen agenda
   ******************************************************************************************************************/
  public class EigenAgenda extends FillDataTask {
    private int     leerlingId = Data.GetidPers();
    /**
     * Converted through Global.DBDate rather than cast, so the value under "Dag" may be of a type
     * that DBDate accepts.
     */
    private Date    date       = Global.DBDate(Global.GetSharedValue("Dag"));
    private boolean changed    = false;

    public EigenAgenda(BaseWindow context) {
      super(context);
      // Same noon adjustment as in EigenAgendaCreateScreen. Here the date comes through Global.DBDate instead
      // of a direct cast.
      date.setHours(12);
    }

    @Override
    protected Object doCall() {
      Object[] agenda = null;
      DataTable table = null;
      super.doCall();
      if (!isCancelled) {
        agenda = MediusCall.EigenAgenda(leerlingId, date, date);
        
        if (agenda != null && agenda.length > 0 && agenda[0] instanceof DataTable) {
          table = (DataTable) agenda[0];

          // Same flow as EigenAgendaCreateScreen, but the owner is cast to BaseWindow.
          table = Global.werkAgendaitemBij((BaseWindow) owner, table);

          AgendaController controller = AgendaController.getSingleton();
          // Alleen opslaan als de dag binnen een week voor of na vandaag ligt.
          Calendar cal = Calendar.getInstance();
          cal.add(Calendar.WEEK_OF_YEAR, -1);
          Date minDate = cal.getTime();
          
          boolean persisten = date.after(minDate);

          if (persisten) {
            cal.add(Calendar.WEEK_OF_YEAR, 2);
            minDate = cal.getTime();
            persisten = date.before(minDate);
          }

          if(table != null)
            changed = controller.Synchronize(table, persisten);
          else
            changed = false;

          // As in the CreateScreen variant, the controller's day schedule is returned instead of
          // the fetched rows.
          table = controller.dagrooster;
        }
      }
      return table;
    }

    // Altijd true
    @Override
    public boolean dataChanged() {
      return true;
    }

    @Override
    public void onDataAvailable() {
        super.onDataAvailable();
        if (owner != null && owner instanceof BaseWindow) {
            ((BaseWindow) owner).setData(data);
            ((BaseWindow) owner).onDataAvailable();
        }
    }
  }

  /*******************************************************************************************************************
   * Rechten ophalen
   ******************************************************************************************************************/
  public static class GetRechtenFromServer extends FillDataTask {
    public GetRechtenFromServer(BaseWindow context) {
      super(context);
    }

    @Override
    protected Object doCall() {
      super.doCall();
      Object[] tabellen = MediusCall.haalGebruikersRechten();
      // Both tables are processed only when the server returned at least two elements and the
      // first two are DataTables; otherwise nothing changes locally.
      if (tabellen != null && tabellen.length > 1 && tabellen[0] instanceof DataTable && tabellen[1] instanceof DataTable) {

        // tabellen[0] bevat de rechtentabel:
        DataTable table = (DataTable) tabellen[0];
        if (table != null) {
          MaestroRechten.werkRechtenBij(table);
        }

        // tabellen[1] bevat de defaultabty's.
        table = (DataTable) tabellen[1];
        if (table != null) {
          table.TableName = "defaultabtys";
          // Stored with the flag false under the table name defaultabtys.
          database.AddTable(table, false);
        }
      }
      // Always returns null; the effect of this job lies only in the stored rights and defaults.
      return null;
    }
  }

  /*******************************************************************************************************************
   * UpdateDeviceInfo - Apparaatgegevens bijwerken
   ******************************************************************************************************************/
  public static class UpdateDeviceInfo extends FillDataTask {
    public UpdateDeviceInfo(BaseWindow context) {
      super(context);
    }

    @Override
    protected Object doCall() {
      super.doCall();

      // The raw response is deserialised field by field below. Each read advances the buffer, so
      // the reads must stay in exactly this order and number to line up with the reply.
      MediusCall caller = MediusCall.updateDeviceInfo();

      if (caller != null) {
        try {
          Serializer buffer = new Serializer(caller.response);
          // The logged-in flag comes first, followed by a binary block that is skipped; the
          // remaining fields are read only when the flag is true.
          boolean bLoggedIn = buffer.readROBoolean();
          buffer.SkipROBinary();

          if (bLoggedIn) {
            // Niet gebruikte velden worden overgeslagen
            Global.DBInt(buffer.readVariant());
            Global.DBBool(buffer.readVariant());
            Global.DBBool(buffer.readVariant());

            // Only the fourth variant is kept; the three variants before it and the two after it
            // are read and discarded.
            String magisterSuite = Global.DBString(buffer.readVariant());
            Global.DBString(buffer.readVariant());
            Global.DBString(buffer.readVariant());

            // The two tables follow the six variants: rights first, then the table that holds
            // ondergrens.
            DataTable rechtenTable = buffer.readDataTable();
            DataTable betaald = buffer.readDataTable();
            if (betaald != null && betaald.size() > 0 && betaald.get(0).get("ondergrens") != null) {
              // Single quotes are doubled before the value is placed in the SQL literal, so o'k is
              // written as 'o''k'.
              database.OpenQuery("INSERT OR REPLACE INTO settings (name, value) VALUES ('ondergrens', '" + Global.DBString(betaald.get(0).get("ondergrens")).replace("'", "''") + "') ");
            }

            if (rechtenTable != null) {
              MaestroRechten.werkRechtenBij(rechtenTable);
            }

            // The stored value is replaced only when the new one is non-empty and differs ignoring
            // case, and the profile is then refreshed with Global.UpdateCurrentProfile.
            if (!magisterSuite.equalsIgnoreCase(Data.GetMagisterSuite()) && !Global.IsNullOrEmpty(magisterSuite)) {
              Data.SetMagisterSuite(magisterSuite);
              Global.UpdateCurrentProfile();
            }
          }
          // The error text is read even when not logged in, and true is returned once parsing
          // succeeds.
          foutStr = buffer.getFoutMelding();
          return true;
        }
        catch (Exception e) {
          // Any failure while parsing is logged, and null is returned instead of true.
          Log.Error(e.getMessage());
          return null;
        }
      }
      return null;
    }

    @Override
    public void onDataAvailable() {
      super.onDataAvailable();
      // Only a CreateScreen owner is notified, through reloadAuthorisation; setData is never
      // called for this job.
      if (owner != null && owner instanceof CreateScreen) {
        ((CreateScreen) owner).reloadAuthorisation();
      }
    }
  };

  /*******************************************************************************************************************
   * Server version
   ******************************************************************************************************************/
  public static class GetMediusVersion extends FillDataTask {
    public GetMediusVersion(BaseWindow context) {
      super(context);
    }

    @Override
    protected Object doCall() {
      super.doCall();
      String version = MediusCall.GetMediusVersion();
      // An empty or null version leaves the stored version unchanged; the job returns null either
      // way.
      if (!Global.IsNullOrEmpty(version)) {
        Data.SetMediusVersion(version);
      }
      return null;
    }
  }
}
