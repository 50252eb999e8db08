/*
 * Serializable bean that gathers the data for one driver: identity and login data, selectable
 * vehicles, trailers and tours as list items, tasks with checklists, configuration flags, message
 * texts, unread counters, the currently chosen vehicle, trailer, tour and task, driving-time and
 * DL-check dates, and permission lists. Almost all members are plain getters and setters that
 * store and return references as given, so lists and dates are shared with callers rather than
 * copied. createDummy assembles a fixed sample driver only through these setters and the
 * createDummy factories of the related model types. Two getters derive values: getCustomStatus
 * maps null to an empty string, and getNumRecentEvents counts the history list.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class Driver implements Serializable {

    private static final long serialVersionUID = Constants.serialVersionUID;
    /**
     * Reference fields start null, so their getters return null until a setter runs; only
     * getCustomStatus and getNumRecentEvents substitute a value.
     */
    private String uniqueId = null;
    private String name = null;
    private String loginName = null;
    private String loginCompany = null;
    private String driverCardNumber = null;
    private String pictureUrl = null;
    private String customStatus = null;
    /**
     * Plain int codes default to 0; createDummy sets obuWorkStatus to 4 and leaves
     * customStatusColor at 0.
     */
    private int customStatusColor = 0;
    private int obuWorkStatus = 0;
    /**
     * Selectable vehicles, trailers and tours are kept as ListItem entries, separate from the
     * actual objects held further down.
     */
    private ArrayList<ListItem> vehicles = null;
    private ArrayList<ListItem> trailers = null;
    private ArrayList<ListItem> tours = null;
    private ArrayList<Task> tasks = null;
    private ArrayList<ConfigItem> config = null;

    /**
     * Not set by createDummy, so the sample driver reports null here.
     */
    private String appFlavor = null;

    private ArrayList<String> customMessages = null;
    private String welcomeMessage = null;
    /**
     * Unread counters default to 0; createDummy sets the message, job and alarm counts explicitly
     * to 0 and leaves the system-note counters at their defaults.
     */
    private int miNumNewMsgs = 0;

    private int miNumNewJobs = 0;
    private int miNumNewAlarms = 0;
    private int miNumNewSysNotes = 0;
    /**
     * These two are written only by setNumNewSysNotes, together with miNumNewSysNotes, so all
     * three always change in one call.
     */
    private int miNumCriticalNewSysNotes = 0;
    private String mstrCriticalSysNoteMsg = null;
    private String dispatcherPhone = null;

    /**
     * No initializer, so it is null by default; getNumRecentEvents returns 0 in that case instead
     * of throwing.
     */
    private ArrayList<HistoryItem> eventHistoryList;
    /**
     * Currently selected objects; of these four, createDummy fills only actualTour.
     */
    private Vehicle actualVehicle = null;
    private Trailer actualTrailer = null;
    private Tour actualTour = null;
    private Task actualTask = null;

    /**
     * Chat partners are stored as ListItem views built from a partner's id, name and picture URL.
     */
    private ArrayList<ListItem> chatPartners = null;

    // Fahrzeiterfassung:
    private DrivingTime drivingTimeData = null;
    /**
     * Date is mutable and stored by reference, so changing a passed Date afterwards also changes
     * what the matching getter returns.
     */
    private Date nextDLCheck = null;
    private Date lastDLCheck = null;
    private Date dlcExpirationDate = null;
    private String tagIdDLCheck = null;

    // If the App is missing certain permissions, this array contains the needed permissions.
    private String[] missingPermissions = null;

    /**
     * Kept apart from missingPermissions and null until setMissingUpdaterPermissions is called.
     */
    private String[] missingUpdaterPermissions;

    /**
     * Both flags default to false, and createDummy leaves them false.
     */
    private boolean isTruckCouplingEnabled;
    private boolean isTrailerCouplingEnabled;

    // definition of the dummy driver
    public static Driver createDummy() {
        // Each step below only calls a setter on this fresh instance, so the order of the steps
        // does not affect the result.
        Driver d = new Driver();

        d.setUniqueId("10001");
        d.setName("Peter Tester");
        d.setLoginName("pete_test");
        // loginCompany is not set, so the sample driver keeps null there.
        d.setDriverCardNumber("123456");

        d.setPictureUrl("http://images.example/pubpix/Fahrer2.jpg");
        d.setObuWorkStatus(4);
        d.setDispatcherPhone("+49 555 000 00 0");

        // vehicles
        ArrayList<ListItem> vehs = new ArrayList<ListItem>();
        // The vehicle ids 1 to 6 reuse values that the tours list below uses too, so an id
        // identifies an entry only together with its list.
        vehs.add(ListItem.createDummy("1", "528 - Scania", "https://images.example/pubpix/truck.png"));
        vehs.add(ListItem.createDummy("2", "431 - Iveco", "https://images.example/pubpix/truck.png"));
        vehs.add(ListItem.createDummy("3", "640 - Iveco", "https://images.example/pubpix/truck.png"));
        vehs.add(ListItem.createDummy("4", "188 - Renault", "https://images.example/pubpix/truck.png"));
        vehs.add(ListItem.createDummy("5", "189 - Scania", "https://images.example/pubpix/truck.png"));
        vehs.add(ListItem.createDummy("6", "709 - MAN", "https://images.example/pubpix/truck.png"));
        vehs.add(ListItem.createDummy("7", "173 - MAN", "https://images.example/pubpix/truck.png"));
        d.setVehicles(vehs);

        // Some default tasks
        ArrayList<Task> tasks = new ArrayList<Task>();
        {
            // Departure-check list: nine items at positions 1 to 9; all pass true as last argument
            // except the signature item.
            ArrayList<ChecklistItem> checklist = new ArrayList<ChecklistItem>();

            checklist.add(ChecklistItem.createDummy("driver-checklist-11", 1, "Fahrzeugname", ChecklistItem.ValueType.STRING, "528 - Scania", true));
            checklist.add(ChecklistItem.createDummy("driver-checklist-12", 2, "Kilometerstand", ChecklistItem.ValueType.INTEGER, "123456", true));
            checklist.add(ChecklistItem.createDummy("driver-checklist-13", 3, "Servicedistanz", ChecklistItem.ValueType.STRING, "254", true));

            checklist.add(ChecklistItem.createDummy("driver-checklist-14", 4, "Fehlende Papiere", ChecklistItem.ValueType.STRING, null, true));
            checklist.add(ChecklistItem.createDummy("driver-checklist-15", 5, "Fehlerhafte Reifen", ChecklistItem.ValueType.STRING, null, true));
            checklist.add(ChecklistItem.createDummy("driver-checklist-16", 6, "Fehlerhafte Beleuchtung", ChecklistItem.ValueType.STRING, null, true));
            // Values are passed as strings whatever the value type, so this boolean item starts as
            // the text false.
            checklist.add(ChecklistItem.createDummy("driver-checklist-17", 7, "Eisaufschlag geprüft und entfernt?", ChecklistItem.ValueType.BOOLEAN, "false", true));
            checklist.add(ChecklistItem.createDummy("driver-checklist-18", 8, "Neue Schäden", ChecklistItem.ValueType.STRING, "Keine", true));

            checklist.add(ChecklistItem.createDummy("driver-checklist-23", 9, "Unterschrift", ChecklistItem.ValueType.SIGNATURE, null, false));

            ArrayList<ChecklistItem> reasons = new ArrayList<ChecklistItem>();
            // The reason id is a random UUID, so it differs on every createDummy call, unlike the
            // fixed checklist ids; the dropdown options are passed as one comma-separated string.
            reasons.add(ChecklistItem.createDummy(UUID.randomUUID().toString(), 1, "Problem", ChecklistItem.ValueType.DROPDOWN, "Problemgrund1*, Problemgrund2, Problemgrund3", true));

            // Both sample tasks share the value 5, state OPEN and the string 546; the two lists
            // after the checklist are passed empty.
            Task task = Task.createDummy("driver-1001", 5, Task.Mode.CONFIRM_START_AND_COMPLETE, Task.State.OPEN, "546",
                    "Abfahrtskontrolle", "Bitte gewissenhaft ausführen", "", checklist, new ArrayList<>(),
                    new ArrayList<>(), true, 1, reasons);
            tasks.add(task);
        }
        // Beispiel fuer Tanken
		{
			// Refuelling checklist with ids 19 to 22, following on from ids 11 to 18 of the first
			// list; id 23 went to the signature item above.
			ArrayList<ChecklistItem> checklist = new ArrayList<ChecklistItem>();
			checklist.add(ChecklistItem.createDummy("driver-checklist-19", 1, "Menge", ChecklistItem.ValueType.INTEGER, "125", true));
			checklist.add(ChecklistItem.createDummy("driver-checklist-20", 2, "Art", ChecklistItem.ValueType.DROPDOWN, "Nicht gewählt*,Diesel,Adblue", true));
			// The price is a string with a dot as decimal separator, as the DOUBLE value type
			// receives it.
			checklist.add(ChecklistItem.createDummy("driver-checklist-21", 3, "Preis", ChecklistItem.ValueType.DOUBLE, "198.40", true));
			checklist.add(ChecklistItem.createDummy("driver-checklist-22", 4, "Karte", ChecklistItem.ValueType.DROPDOWN, "Keine*,Kreditkarte,UTA,DKV,Shell,Aral", true));

            ArrayList<ChecklistItem> reasons = new ArrayList<ChecklistItem>();
            reasons.add(ChecklistItem.createDummy(UUID.randomUUID().toString(), 1, "Problem", ChecklistItem.ValueType.DROPDOWN, "Problemgrund1*, Problemgrund2, Problemgrund3", true));

            // Differs from the first task in id, mode CONFIRM_START_BREAK_AND_COMPLETE, title,
            // empty description, false instead of true and 2 instead of 1.
            Task task = Task.createDummy("driver-1002", 5, Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE, Task.State.OPEN, "546",
					"Tanken", "", "", checklist, new ArrayList<>(),
					new ArrayList<>(), false, 2, reasons);
			tasks.add(task);
		}


        d.setTasks(tasks);

        // config items
        ArrayList<ConfigItem> config = new ArrayList<ConfigItem>();
        // 21 config flags with ids 1 to 22 except 17; ids 7, 10, 13, 20, 21 and 22 are false, all
        // others true.
        config.add(ConfigItem.createDummy(1, true));
        config.add(ConfigItem.createDummy(2, true));
        config.add(ConfigItem.createDummy(3, true));
        config.add(ConfigItem.createDummy(4, true));
        config.add(ConfigItem.createDummy(5, true));
        config.add(ConfigItem.createDummy(6, true));
        config.add(ConfigItem.createDummy(7, false));
        config.add(ConfigItem.createDummy(8, true));
        config.add(ConfigItem.createDummy(9, true));
        config.add(ConfigItem.createDummy(10, false));
        config.add(ConfigItem.createDummy(11, true));
        config.add(ConfigItem.createDummy(12, true));
        config.add(ConfigItem.createDummy(13, false));
        config.add(ConfigItem.createDummy(14, true));
        config.add(ConfigItem.createDummy(15, true));
        config.add(ConfigItem.createDummy(16, true));
        config.add(ConfigItem.createDummy(18, true));
        config.add(ConfigItem.createDummy(19, true));
        config.add(ConfigItem.createDummy(20, false));
        config.add(ConfigItem.createDummy(21, false));
        config.add(ConfigItem.createDummy(22, false));
        d.setConfig(config);

        ArrayList<String> custMsg = new ArrayList<String>();
        // Six fixed message texts, kept in this order.
        custMsg.add("Polizeikontrolle");
        custMsg.add("Pause Beginn");
        custMsg.add("Pause Ende");
        custMsg.add("Unfall");
        custMsg.add("Zoll");
        custMsg.add("Tanken");
        d.setCustomMessages(custMsg);

        d.setWelcomeMessage("Guten Tag, bitte immer vor Abfahrt den Reifendruck prüfen!");

        // Set to 0 explicitly, matching the field defaults; the system-note counters are left
        // untouched.
        d.setNumNewMsgs(0);
        d.setNumNewJobs(0);
        d.setNumNewAlarms(0);

        // Trailers
        ArrayList<ListItem> trs = new ArrayList<ListItem>();
        // Trailer ids 1001 to 1004 do not overlap with the vehicle or tour ids above.
        trs.add(ListItem.createDummy("1001", "NU 436980", "https://images.example/pubpix/trailer.png"));
        trs.add(ListItem.createDummy("1002", "NU 567745", "https://images.example/pubpix/trailer.png"));
        trs.add(ListItem.createDummy("1003", "NU 18767", "https://images.example/pubpix/trailer.png"));
        trs.add(ListItem.createDummy("1004", "NU 86645", "https://images.example/pubpix/trailer.png"));
        d.setTrailers(trs);

        // tours
        ArrayList<ListItem> tours = new ArrayList<ListItem>();
        // Tours pass null as picture URL, unlike vehicles and trailers.
        tours.add(ListItem.createDummy("1", "Sektor Nord", null));
        tours.add(ListItem.createDummy("2", "Sektor West", null));
        tours.add(ListItem.createDummy("3", "Sektor Südost", null));
        tours.add(ListItem.createDummy("4", "Zentral 1", null));
        tours.add(ListItem.createDummy("5", "Zentral 2", null));
        tours.add(ListItem.createDummy("6", "Express", null));
        d.setTours(tours);
        // The actual tour is built separately by Tour.createDummy2 instead of being taken from the
        // tours list.
        d.setActualTour(Tour.createDummy2("1000"));

        // chat partners
        ArrayList<ListItem> cps = new ArrayList<ListItem>();

        // Each Partner is reduced to id, name and picture URL inside a ListItem; the Partner
        // object itself is not kept.
        Partner p = Partner.createDummy("1");
        cps.add(ListItem.createDummy(p.getUniqueId(), p.getName(),
                p.getPictureUrl()));
        p = Partner.createDummy("2");
        cps.add(ListItem.createDummy(p.getUniqueId(), p.getName(),
                p.getPictureUrl()));
        p = Partner.createDummy("3");
        cps.add(ListItem.createDummy(p.getUniqueId(), p.getName(),
                p.getPictureUrl()));
        d.setChatPartners(cps);

        return d;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getLoginCompany() {
        return loginCompany;
    }

    public void setLoginCompany(String loginCompany) {
        this.loginCompany = loginCompany;
    }

    public String getDriverCardNumber() {
        return driverCardNumber;
    }

    public void setDriverCardNumber(String driverCardNumber) {
        this.driverCardNumber = driverCardNumber;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getCustomStatus() {
        // Returns an empty string instead of null, so a driver without a custom status, or one set
        // with setCustomStatus(null), reads back as "".
        return (customStatus == null) ? "" : customStatus;
    }

    public void setCustomStatus(String customStatus) {
        this.customStatus = customStatus;
    }

    public int getCustomStatusColor() {
        return customStatusColor;
    }

    public void setCustomStatusColor(int customStatusColor) {
        this.customStatusColor = customStatusColor;
    }

    public int getObuWorkStatus() {
        return obuWorkStatus;
    }

    public void setObuWorkStatus(int obuWorkStatus) {
        this.obuWorkStatus = obuWorkStatus;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up in this driver.
     */
    public ArrayList<ListItem> getVehicles() {
        return vehicles;
    }

    /**
     * Stores the given reference; passing null makes getVehicles return null again.
     */
    public void setVehicles(ArrayList<ListItem> vehicles) {
        this.vehicles = vehicles;
    }

    public ArrayList<ListItem> getTrailers() {
        return trailers;
    }

    public void setTrailers(ArrayList<ListItem> trailers) {
        this.trailers = trailers;
    }

    public ArrayList<ListItem> getTours() {
        return tours;
    }

    public void setTours(ArrayList<ListItem> tours) {
        this.tours = tours;
    }

    public ArrayList<Task> getTasks() {
        return tasks;
    }

    public void setTasks(ArrayList<Task> tasks) {
        this.tasks = tasks;
    }

    public ArrayList<ConfigItem> getConfig() {
        return config;
    }

    public void setConfig(ArrayList<ConfigItem> config) {
        this.config = config;
    }

    public ArrayList<String> getCustomMessages() {
        return customMessages;
    }

    public void setCustomMessages(ArrayList<String> customMessages) {
        this.customMessages = customMessages;
    }

    public String getWelcomeMessage() {
        return welcomeMessage;
    }

    public void setWelcomeMessage(String welcomeMessage) {
        this.welcomeMessage = welcomeMessage;
    }

    /**
     * Reads eventHistoryList, the same field that getNumRecentEvents counts.
     */
    public ArrayList<HistoryItem> getEventHistory() {
        return eventHistoryList;
    }

    public void setEventHistory(ArrayList<HistoryItem> history) {
        eventHistoryList = history;
    }

    /**
     * Counts history entries: 0 when no list was set or it is empty, otherwise its size, for
     * example 3 for a list of three items.
     */
    public int getNumRecentEvents() {
        return ( eventHistoryList != null) ? eventHistoryList.size() : 0;
    }

    public int getNumNewMsgs() {
        return miNumNewMsgs;
    }

    public void setNumNewMsgs(int num) {
        miNumNewMsgs = num;
    }

    public int getNumNewJobs() {
        return miNumNewJobs;
    }

    public void setNumNewJobs(int num) {
        miNumNewJobs = num;
    }

    public int getNumNewAlarms() {
        return miNumNewAlarms;
    }

    public void setNumNewAlarms(int num) {
        miNumNewAlarms = num;
    }

    public int getNumNewSysNotes() {
        return miNumNewSysNotes;
    }

    public int getNumCriticalNewSysNotes() {
        return miNumCriticalNewSysNotes;
    }

    public String getCriticalSysNoteMsg() {
        return mstrCriticalSysNoteMsg;
    }

    /**
     * Sets all three system-note values in one call; there is no separate setter for the critical
     * count or title. Example: setNumNewSysNotes(3, 1, t) makes getNumNewSysNotes return 3,
     * getNumCriticalNewSysNotes 1 and getCriticalSysNoteMsg t.
     */
    public void setNumNewSysNotes(int numAll, int numCritical, String strCriticalTitle) {
        miNumNewSysNotes = numAll;
        miNumCriticalNewSysNotes = numCritical;
        mstrCriticalSysNoteMsg = strCriticalTitle;
    }

    public String getDispatcherPhone() {
        return dispatcherPhone;
    }

    public void setDispatcherPhone(String phone) {
        dispatcherPhone = phone;
    }

    public Vehicle getActualVehicle() {
        return actualVehicle;
    }

    /**
     * Independent of the vehicles list; nothing here checks that v matches one of its entries.
     */
    public void setActualVehicle(Vehicle v) {
        actualVehicle = v;
    }

    public Trailer getActualTrailer() {
        return actualTrailer;
    }

    public void setActualTrailer(Trailer t) {
        actualTrailer = t;
    }

    public Tour getActualTour() {
        return actualTour;
    }

    public void setActualTour(Tour t) {
        actualTour = t;
    }

    public Task getActualTask() {
        return actualTask;
    }

    public void setActualTask(Task t) {
        actualTask = t;
    }

    public ArrayList<ListItem> getChatPartners() {
        return chatPartners;
    }

    public void setChatPartners(ArrayList<ListItem> partners) {
        chatPartners = partners;
    }

    // Fahrzeiterfassung:
    public DrivingTime getDrivingTimeData() {
        return drivingTimeData;
    }
    /**
     * Stores the reference as given; createDummy leaves this null.
     */
    public void setDrivingTimeData(DrivingTime dtd) {
        drivingTimeData =  dtd;
    }
    /**
     * Kept separately from the DL-check dates below; no check ties the tag id to them.
     */
    public void setTagIdDLCheck(String tagId) {
        tagIdDLCheck = tagId;
    }
    public String getTagIdDLCheck() {
        return tagIdDLCheck;
    }
    public void setDateNextDLCheck(Date date) {
        nextDLCheck = date;
    }
    public Date getDateNextDLCheck() {
        return nextDLCheck;
    }
    public void setDateLastDLCheck(Date dateLast) {
        lastDLCheck = dateLast;
    }
    public Date getDateLastDLCheck() {
        return lastDLCheck;
    }
    /**
     * Stored by reference like the other DL-check dates.
     */
    public void setDlcExpirationDate(Date expireDate) {dlcExpirationDate = expireDate; }
    public Date getDlcExpirationDate() { return dlcExpirationDate; }

    public String[] getMissingPermissions() {
        return missingPermissions;
    }
    /**
     * Stores the array itself, so later edits to its elements by the caller are visible through
     * getMissingPermissions.
     */
    public void setMissingPermissions(String[] missingPermissions) {
        this.missingPermissions = missingPermissions;
    }

    public void setMissingUpdaterPermissions(String[] missingUpdaterPermissions) {
        this.missingUpdaterPermissions = missingUpdaterPermissions;
    }

    public String[] getMissingUpdaterPermissions() {
        return missingUpdaterPermissions;
    }

    public String getAppFlavor() {
        return appFlavor;
    }

    public void setAppFlavor(String appFlavor) {
        this.appFlavor = appFlavor;
    }

    /**
     * Default false; only setTruckCouplingEnabled changes it.
     */
    public boolean isTruckCouplingEnabled() {
        return isTruckCouplingEnabled;
    }

    public void setTruckCouplingEnabled(boolean truckCouplingEnabled) {
        isTruckCouplingEnabled = truckCouplingEnabled;
    }

    public boolean isTrailerCouplingEnabled() {
        return isTrailerCouplingEnabled;
    }

    /**
     * Like the truck flag, it defaults to false and changes only through this setter.
     */
    public void setTrailerCouplingEnabled(boolean trailerCouplingEnabled) {
        isTrailerCouplingEnabled = trailerCouplingEnabled;
    }
}
