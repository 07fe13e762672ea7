/*
 * Keeps one in-memory copy of the test plan and the FTP server history, both read as JSON from app
 * files, and hands out or edits parts of it. The constructor reads the history list first. It then
 * reads the plan's first entry, files each task into a per-type field, and merges the FTP sites of
 * download and upload tasks into the history. Last, it finds the first enabled task. Setters
 * change the shared JSON objects in place, and nothing reaches disk until save() writes the plan,
 * recomputes the enabled-task state and writes the history if it was marked dirty. Apart from
 * save(), only removeFtpServer writes the history file, and it does so at once.
 */
package app.ftp.plan;

import android.content.Context;

import com.ue.port.util.AppPaths;

import app.base.util.AppLog;
import app.base.util.FileUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static app.ftp.plan.ConfigKeys.MaxValue;
import static app.ftp.plan.ConfigKeys.TaskInterval;
import static app.ftp.plan.ConfigKeys.TestTasks;
import static app.ftp.plan.SettingKeys.Address;
import static app.ftp.plan.SettingKeys.Anonymous;
import static app.ftp.plan.SettingKeys.FTPProtocol;
import static app.ftp.plan.SettingKeys.FTPSite;
import static app.ftp.plan.SettingKeys.Name;
import static app.ftp.plan.SettingKeys.Pass;
import static app.ftp.plan.SettingKeys.Passive;
import static app.ftp.plan.SettingKeys.Port;
import static app.ftp.plan.SettingKeys.ServerAry;
import static app.ftp.plan.SettingKeys.User;
import static app.ftp.plan.MultiKeys.MultiList;

/**
 * A single instance is shared, and all callers read and change the same JSON objects.
 */
public class TaskPlanner {
    private final String tag = TaskPlanner.class.getSimpleName();
    /**
     * Created on the first getInstance call. The Context passed then is the one used for every
     * later file read and write, and contexts passed to later calls are ignored.
     */
    private static TaskPlanner instance = null;
    private Context context = null;
    /**
     * Used when the first plan has no MaxValue entry. setMaxValue keeps this field and the plan
     * entry in step.
     */
    private int maxValue = 100;
    /**
     * Used when the first plan has no TaskInterval entry. setTaskInterval keeps this field and the
     * plan entry in step.
     */
    private int taskInterval = 5000;

    /**
     * The whole parsed plan file. save() writes this object back, so every edit to the objects
     * below must live inside it to be stored.
     */
    private JSONObject planRoot = null;
    /**
     * Element 0 of TestPlans. Any further plans are kept in planRoot but never read.
     */
    private JSONObject firstPlan = null;
    /**
     * The live TestTasks array of firstPlan, so tasks appended here are written by save().
     */
    private JSONArray tasks = null;
    /**
     * Each per-type field points into tasks. If two tasks share a type, the later one in the array
     * wins.
     */
    private JSONObject pingTask = null;
    private JSONObject mftpDlTask = null;
    private JSONObject mftpUlTask = null;
    private JSONObject bwtTask = null;
    private JSONObject iperfTask = null;
    private JSONObject multiTask = null;
    /**
     * The first task in array order whose TaskEnable is true, or null if none is. It is recomputed
     * on each save().
     */
    private JSONObject firstEnabledTask = null;
    /**
     * The ServerAry of the mftpdl task. Each entry wraps its site in an FTPSite object.
     */
    private JSONArray downloadServers = null;
    private JSONArray uploadServers = null;
    /**
     * The MultiList array inside the multi task's TestContent.
     */
    private JSONArray multiList = null;
    /**
     * History entries are flat site objects with a top-level Name, unlike plan servers, which nest
     * the site under FTPSite.
     */
    private JSONArray ftpServers = null;
    /**
     * Names of the ftpServers entries, kept in step with that array so contains checks need no
     * JSON scan.
     */
    private ArrayList<String> serverNames = null;
    /**
     * Set when the history changed in memory but was not written. Only save() clears it.
     */
    private boolean dirty = false;
    /**
     * False once any enabled mftpdl or mftpul task has an empty server list.
     */
    private boolean firstServersValid = true;

    /**
     * History must load before plans, because loadPlans merges into serverNames and ftpServers,
     * which loadFtpServers creates. An exception in any step is logged and skips the later steps,
     * so some fields may stay null.
     */
    private TaskPlanner(Context context) {
        try {
            this.context = context;
            loadFtpServers();
            loadPlans();
            updateFirstEnabled();

        } catch (Exception ex) {
            AppLog.error(tag, "initTaskPlan", ex);
        }
    }

    public static TaskPlanner getInstance(Context context) {
        if (instance == null) {
            instance = new TaskPlanner(context);
        }
        return instance;
    }

    // Adds FTP sites of the given servers that are not yet in the history list.
    private void mergeServers(JSONArray servers) throws JSONException {
        for(int i=0; servers != null && i<servers.length(); i++){
            if(!serverNames.contains(servers.getJSONObject(i).getJSONObject(FTPSite.name()).getString(Name.name()))){
                serverNames.add(servers.getJSONObject(i).getJSONObject(FTPSite.name()).getString(Name.name()));
                ftpServers.put(servers.getJSONObject(i).getJSONObject(FTPSite.name()));
                dirty = true;
            }
        }
    }

    /**
     * Builds a fresh disabled multi task whose MultiList holds disabled ping, mftpdl, mftpul and
     * iperf entries, with no bwt entry.
     */
    private JSONObject defaultMultiTask() throws JSONException {
        String multiTask = "{\n" +
                "\t\t\t\"TaskID\": \"5\",\n" +
                "\t\t\t\"TaskName\": \"Multi Job\",\n" +
                "\t\t\t\"TaskEnable\": false,\n" +
                "\t\t\t\"TaskType\": \"multi\",\n" +
                "\t\t\t\"MultiContents\": null,\n" +
                "\t\t\t\"TestTimes\": 1,\n" +
                "\t\t\t\"CycleMode\": \"Interval\",\n" +
                "\t\t\t\"TestInterval\": 10,\n" +
                "\t\t\t\"CyclePeriod\": 180,\n" +
                "\t\t\t\"TestContent\": {\n" +
                "\t\t\t\t\"MultiList\": [{\n" +
                "\t\t\t\t\t\t\"TaskType\": \"ping\",\n" +
                "\t\t\t\t\t\t\"TaskEnable\": false\n" +
                "\t\t\t\t\t},\n" +
                "\t\t\t\t\t{\n" +
                "\t\t\t\t\t\t\"TaskType\": \"mftpdl\",\n" +
                "\t\t\t\t\t\t\"TaskEnable\": false\n" +
                "\t\t\t\t\t},\n" +
                "\t\t\t\t\t{\n" +
                "\t\t\t\t\t\t\"TaskType\": \"mftpul\",\n" +
                "\t\t\t\t\t\t\"TaskEnable\": false\n" +
                "\t\t\t\t\t},\n" +
                "\t\t\t\t\t{\n" +
                "\t\t\t\t\t\t\"TaskType\": \"iperf\",\n" +
                "\t\t\t\t\t\t\"TaskEnable\": false\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t]\n" +
                "\t\t\t}\n" +
                "\t\t}";
        return new JSONObject(multiTask);
    }

    /**
     * The history file must parse as a JSON array whose entries all have a Name. A missing Name
     * throws and aborts the constructor before the plans load.
     */
    private void loadFtpServers() throws JSONException {
        serverNames = new ArrayList<>();
        ftpServers = new JSONArray(FileUtil.readText(AppPaths.getFtpHistoryFile(context)));
        if(ftpServers!=null) {
            for(int i=0;i<ftpServers.length();i++) {
                serverNames.add(ftpServers.getJSONObject(i).getString(Name.name()));
            }
        }
    }

    private void loadPlans() throws JSONException {
        planRoot = new JSONObject(FileUtil.readText(AppPaths.getTestPlanFile(context)));
        if(planRoot!=null){
            // TestPlans must hold at least one plan, since getJSONObject(0) on an empty array
            // throws.
            JSONArray plans = planRoot.getJSONArray(ConfigKeys.TestPlans.name());
            firstPlan = plans.getJSONObject(0);
            if(firstPlan.has(MaxValue.name())){
                maxValue = firstPlan.getInt(MaxValue.name());
            }
            if(firstPlan.has(TaskInterval.name())) {
                taskInterval = firstPlan.getInt(TaskInterval.name());
            }
            if(firstPlan.has(TestTasks.name())){
                tasks = firstPlan.getJSONArray(TestTasks.name());
                // Every task needs a TaskType, or a JSONException ends loading here. Tasks of
                // unknown type stay in tasks but get no field.
                for (int i=0; i<tasks.length(); i++) {
                    if("ping".equals(tasks.getJSONObject(i).getString(ConfigKeys.TaskType.name()))){
                        pingTask = tasks.getJSONObject(i);
                    } else if("mftpdl".equals(tasks.getJSONObject(i).getString(ConfigKeys.TaskType.name()))) {
                        mftpDlTask = tasks.getJSONObject(i);
                        // An mftpdl task must carry TestContent.ServerAry, or loading stops here.
                        downloadServers = mftpDlTask.getJSONObject(ConfigKeys.TestContent.name()).getJSONArray(ServerAry.name());
                        mergeServers(downloadServers);
                    } else if("mftpul".equals(tasks.getJSONObject(i).getString(ConfigKeys.TaskType.name()))) {
                        mftpUlTask = tasks.getJSONObject(i);
                        uploadServers = mftpUlTask.getJSONObject(ConfigKeys.TestContent.name()).getJSONArray(ServerAry.name());
                        mergeServers(uploadServers);
                    } else if("bwt".equals(tasks.getJSONObject(i).getString(ConfigKeys.TaskType.name()))) {
                        bwtTask = tasks.getJSONObject(i);
                    } else if("iperf".equals(tasks.getJSONObject(i).getString(ConfigKeys.TaskType.name()))) {
                        iperfTask = tasks.getJSONObject(i);
                    } else if("multi".equals(tasks.getJSONObject(i).getString(ConfigKeys.TaskType.name()))) {
                        multiTask = tasks.getJSONObject(i);
                        multiList = multiTask.getJSONObject(ConfigKeys.TestContent.name()).getJSONArray(MultiList.name());
                    }
                }
            }
            // Appending a default multi task gives getMultiList, setMultiValue and isMftpDlEnabled
            // a target once loading succeeds. The task is written to the plan file on the next
            // save().
            if(multiTask == null){
                AppLog.info(tag, "--init Multi task--");
                // A plan without TestTasks gets an empty array attached, so the appended task
                // becomes part of planRoot.
                if(tasks == null){
                    tasks = new JSONArray();
                    firstPlan.put(TestTasks.name(), tasks);
                }
                multiTask = defaultMultiTask();
                multiList = multiTask.getJSONObject(ConfigKeys.TestContent.name()).getJSONArray(MultiList.name());
                tasks.put(multiTask);
            }
        }
    }

    // Finds the first enabled task and checks that enabled FTP tasks have servers configured.
    private void updateFirstEnabled() {
        // Both results are reset before the scan, so values from before an edit cannot survive it.
        firstEnabledTask = null;
        firstServersValid = true;
        try {
            for (int i=0; tasks!=null && i<tasks.length(); i++) {
                String type;
                // A task without TaskEnable throws. The catch then ends the scan, keeping whatever
                // was found up to that task.
                if (tasks.getJSONObject(i).getBoolean(ConfigKeys.TaskEnable.name())) {
                    if (firstEnabledTask == null) {
                        firstEnabledTask = tasks.getJSONObject(i);
                    }
                    type = tasks.getJSONObject(i).getString(ConfigKeys.TaskType.name());
                    // The firstServersValid guard makes a failure stick. For example, tasks [ping
                    // on, mftpdl on with 0 servers, mftpul on with 2 servers] give
                    // firstEnabledTask = ping and firstServersValid = false, and the mftpul check
                    // is skipped.
                    if("mftpdl".equals(type) && firstServersValid){
                        firstServersValid = (downloadServers.length()>0);
                    }else if("mftpul".equals(type) && firstServersValid){
                        firstServersValid = (uploadServers.length()>0);
                    }
                }
            }
        } catch (JSONException e) {
            AppLog.error(tag, "setFirstEnableTask", e);
        }
    }

    public JSONObject getFirstEnabledTask() {
        return firstEnabledTask;
    }

    public JSONObject getDownloadServer(int index) throws JSONException {
        // An index outside the list, or a plan without an mftpdl task, yields a fresh blank server:
        // port 21, passive, plain ftp, and File "/". The blank object is not in the plan, so edits
        // to it are not saved.
        if(downloadServers!=null && index>-1 && index<downloadServers.length()){
            return downloadServers.getJSONObject(index);

        }else{
            return new JSONObject("{\n" +
                    "                                \"FTPSite\":{\n" +
                    "                                    \"Name\":\"\",\n" +
                    "                                    \"Address\":\"\",\n" +
                    "                                    \"Port\":21,\n" +
                    "                                    \"Passive\":true,\n" +
                    "                                    \"FTPProtocol\":\"ftp\",\n" +
                    "                                    \"Anonymous\":false,\n" +
                    "                                    \"User\":\"\",\n" +
                    "                                    \"Pass\":\"\"\n" +
                    "                                },\n" +
                    "                                \"File\":\"/\"\n" +
                    "                            }");
        }
    }

    /**
     * Removes the first entry with this Name and writes the history at once, leaving dirty alone.
     * An unknown name leaves both lists unchanged but still rewrites the file. A site still listed
     * in a plan's ServerAry is merged back on the next load.
     */
    public void removeFtpServer(String name){
        try {
            serverNames.remove(name);
            for (int i = 0; i < ftpServers.length(); i++) {
                if(ftpServers.getJSONObject(i).getString(Name.name()).equals(name)){
                    ftpServers.remove(i);
                    break;
                }
            }
            FileUtil.writeText(AppPaths.getFtpHistoryFile(context), ftpServers.toString());
        } catch (JSONException ex) {
            AppLog.error(tag, "getFtpServerInfo", ex);
        }
    }

    /**
     * A key already at the task's top level is overwritten there, and any other key goes into
     * TestContent, created there if absent. The call does nothing without a bwt task. Errors such
     * as a missing TestContent are logged. The change stays in memory until save().
     */
    public void setBwtValue(String key, Object value){
        try {
            if (bwtTask != null) {
                if (bwtTask.has(key)) {
                    bwtTask.put(key, value);
                } else {
                    bwtTask.getJSONObject(ConfigKeys.TestContent.name()).put(key, value);
                }
            }
        } catch (Exception ex){
            AppLog.error(tag, "setBwtValue", ex);
        }
    }

    /**
     * The object is a flat site with a top-level Name. For a known name, seven fields are copied
     * into the stored entry, and each must be present: a missing one throws to the caller after
     * the earlier fields were already copied. A new name appends the object itself. Either way,
     * the history is only marked dirty.
     */
    public void saveFtpServer(JSONObject object) throws JSONException {
        String name = object.getString(Name.name());
        if(serverNames.contains(name)) {
            for (int i = 0; i < ftpServers.length(); i++) {
                if(ftpServers.getJSONObject(i).getString(Name.name()).equals(name)){
                    ftpServers.getJSONObject(i).put(Address.name(), object.getString(Address.name()));
                    ftpServers.getJSONObject(i).put(Port.name(), object.getInt(Port.name()));
                    ftpServers.getJSONObject(i).put(Passive.name(), object.getBoolean(Passive.name()));
                    ftpServers.getJSONObject(i).put(FTPProtocol.name(), object.getString(FTPProtocol.name()));
                    ftpServers.getJSONObject(i).put(Anonymous.name(), object.getBoolean(Anonymous.name()));
                    ftpServers.getJSONObject(i).put(User.name(), object.getString(User.name()));
                    ftpServers.getJSONObject(i).put(Pass.name(), object.getString(Pass.name()));
                    break;
                }
            }
        }else{
            serverNames.add(object.getString(Name.name()));
            ftpServers.put(object);
        }
        dirty = true;
    }

    /**
     * A top-level value is turned to text with String.valueOf, so 10 becomes "10" and true becomes
     * "true". Otherwise the key is read from TestContent. A missing task, a missing key or any
     * error returns "".
     */
    public String getBwtValue(String key) {
        String value = "";
        try {
            if (bwtTask != null) {
                if (bwtTask.has(key)) {
                    value = String.valueOf(bwtTask.get(key));
                } else {
                    value = bwtTask.getJSONObject(ConfigKeys.TestContent.name()).getString(key);
                }
            }
        } catch (Exception ex){
            AppLog.error(tag, "getBwtValue", ex);
        }
        return value;
    }

    /**
     * Works like getDownloadServer, except that the blank server carries StorePath "/" in place of
     * File.
     */
    public JSONObject getUploadServer(int index) throws JSONException {
        if(uploadServers!=null && index>-1 && index<uploadServers.length()){
            return uploadServers.getJSONObject(index);

        }else{
            return new JSONObject("{\n" +
                    "                                \"FTPSite\":{\n" +
                    "                                    \"Name\":\"\",\n" +
                    "                                    \"Address\":\"\",\n" +
                    "                                    \"Port\":21,\n" +
                    "                                    \"Passive\":true,\n" +
                    "                                    \"FTPProtocol\":\"ftp\",\n" +
                    "                                    \"Anonymous\":false,\n" +
                    "                                    \"User\":\"\",\n" +
                    "                                    \"Pass\":\"\"\n" +
                    "                                },\n" +
                    "                                \"StorePath\":\"/\"\n" +
                    "                            }");
        }
    }

    /**
     * Follows the same top-level-or-TestContent rule as setBwtValue, applied to the iperf task.
     */
    public void setIperfValue(String key, Object value){
        try {
            if (iperfTask != null) {
                if (iperfTask.has(key)) {
                    iperfTask.put(key, value);
                } else {
                    iperfTask.getJSONObject(ConfigKeys.TestContent.name()).put(key, value);
                }
            }
        } catch (Exception ex){
            AppLog.error(tag, "setIperfValue", ex);
        }
    }

    /**
     * Returns a copy in history order: entries from the file, then sites merged from the plan,
     * then those added by saveFtpServer.
     */
    public String[] getServerNames(){
        String[] names = new String[serverNames.size()];
        serverNames.toArray(names);
        return names;
    }

    public int getMaxValue() {
        return maxValue;
    }

    /**
     * Linear search by Name that returns the entry held in the history array, so changes to it are
     * written with the history. Returns null when no entry matches or on a JSON error.
     */
    public JSONObject getFtpServerInfo(String name){
        try {
            for (int i = 0; i < ftpServers.length(); i++) {
                if(ftpServers.getJSONObject(i).getString(Name.name()).equals(name)){
                    return ftpServers.getJSONObject(i);
                }
            }
        } catch (JSONException ex) {
            AppLog.error(tag, "getFtpServerInfo", ex);
        }
        return null;
    }

    /**
     * With no first plan the value is ignored, but save() still runs. That save also writes any
     * pending edits made through the setters.
     */
    public void setMaxValue(int value) {
        try {
            if (firstPlan != null) {
                maxValue = value;
                firstPlan.put(MaxValue.name(), value);
            }
            save();
        } catch (Exception ex) {
            AppLog.error(tag, "setMaxValues", ex);
        }
    }

    /**
     * Follows the same top-level-or-TestContent rule as setBwtValue, applied to the mftpdl task.
     */
    public void setMftpDlValue(String key, Object value){
        try {
            if (mftpDlTask != null) {
                if (mftpDlTask.has(key)) {
                    mftpDlTask.put(key, value);
                } else {
                    mftpDlTask.getJSONObject(ConfigKeys.TestContent.name()).put(key, value);
                }
            }
        } catch (Exception ex){
            AppLog.error(tag, "setMFtpDLValue", ex);
        }
    }

    /**
     * Follows the same lookup as getBwtValue, returning "" when there is no iperf task or the key
     * is missing.
     */
    public String getIperfValue(String key) {
        String value = "";
        try {
            if (iperfTask != null) {
                if (iperfTask.has(key)) {
                    value = String.valueOf(iperfTask.get(key));
                } else {
                    value = iperfTask.getJSONObject(ConfigKeys.TestContent.name()).getString(key);
                }
            }
        } catch (Exception ex){
            AppLog.error(tag, "getIperfValue", ex);
        }
        return value;
    }

    /**
     * Returns the live array, so changes to it become part of the plan.
     */
    public JSONArray getDownloadServers() {
        return downloadServers;
    }

    /**
     * Works like setMaxValue: the plan entry updates only if a first plan exists, and save() runs
     * either way.
     */
    public void setTaskInterval(int value) {
        try {
            if (firstPlan != null) {
                taskInterval = value;
                firstPlan.put(TaskInterval.name(), value);
            }
            save();
        } catch (Exception ex) {
            AppLog.error(tag, "setTaskInterval", ex);
        }
    }

    /**
     * Follows the same top-level-or-TestContent rule as setBwtValue, applied to the mftpul task.
     */
    public void setMftpUlValue(String key, Object value){
        try {
            if (mftpUlTask != null) {
                if (mftpUlTask.has(key)) {
                    mftpUlTask.put(key, value);
                } else {
                    mftpUlTask.getJSONObject(ConfigKeys.TestContent.name()).put(key, value);
                }
            }
        } catch (Exception ex){
            AppLog.error(tag, "setMFtpULValue", ex);
        }
    }

    /**
     * Follows the same lookup as getBwtValue, applied to the mftpdl task.
     */
    public String getMftpDlValue(String key) {
        String value = "";
        try {
            if (mftpDlTask != null) {
                if (mftpDlTask.has(key)) {
                    value = String.valueOf(mftpDlTask.get(key));
                } else {
                    value = mftpDlTask.getJSONObject(ConfigKeys.TestContent.name()).getString(key);
                }
            }
        } catch (Exception ex){
            AppLog.error(tag, "getMFtpDLValue", ex);
        }
        return value;
    }

    public JSONArray getUploadServers() {
        return uploadServers;
    }

    /**
     * Top-level keys such as TestTimes or CycleMode are overwritten in place, and other keys land
     * in TestContent beside MultiList.
     */
    public void setMultiValue(String key, Object value){
        try {
            if (multiTask != null) {
                if (multiTask.has(key)) {
                    multiTask.put(key, value);
                } else {
                    multiTask.getJSONObject(ConfigKeys.TestContent.name()).put(key, value);
                }
            }
        } catch (Exception ex){
            AppLog.error(tag, "setMultiValue", ex);
        }
    }

    /**
     * Follows the same lookup as getBwtValue, applied to the mftpul task.
     */
    public String getMftpUlValue(String key) {
        String value = "";
        try {
            if (mftpUlTask != null) {
                if (mftpUlTask.has(key)) {
                    value = String.valueOf(mftpUlTask.get(key));
                } else {
                    value = mftpUlTask.getJSONObject(ConfigKeys.TestContent.name()).getString(key);
                }
            }
        } catch (Exception ex){
            AppLog.error(tag, "getMFtpULValue", ex);
        }
        return value;
    }

    public JSONArray getMultiList() {
        return multiList;
    }

    /**
     * Follows the same top-level-or-TestContent rule as setBwtValue, applied to the ping task.
     */
    public void setPingValue(String key, Object value){
        try {
            if (pingTask != null) {
                if (pingTask.has(key)) {
                    pingTask.put(key, value);
                } else {
                    pingTask.getJSONObject(ConfigKeys.TestContent.name()).put(key, value);
                }
            }
        } catch (Exception ex){
            AppLog.error(tag, "setPingValue", ex);
        }
    }

    public int getTaskInterval() {
        return taskInterval;
    }

    /**
     * Follows the same lookup as getBwtValue, applied to the multi task.
     */
    public String getMultiValue(String key) {
        String value = "";
        try {
            if (multiTask != null) {
                if (multiTask.has(key)) {
                    value = String.valueOf(multiTask.get(key));
                } else {
                    value = multiTask.getJSONObject(ConfigKeys.TestContent.name()).getString(key);
                }
            }
        } catch (Exception ex){
            AppLog.error(tag, "getMultiValue", ex);
        }
        return value;
    }

    /**
     * Follows the same lookup as getBwtValue, applied to the ping task.
     */
    public String getPingValue(String key) {
        String value = "";
        try {
            if (pingTask != null) {
                if (pingTask.has(key)) {
                    value = String.valueOf(pingTask.get(key));
                } else {
                    value = pingTask.getJSONObject(ConfigKeys.TestContent.name()).getString(key);
                }
            }
        } catch (Exception ex){
            AppLog.error(tag, "getPingValue", ex);
        }
        return value;
    }

    /**
     * Returns the live TestTasks array of the first plan, which save() writes.
     */
    public JSONArray getTasks() {
        return tasks;
    }

    /**
     * Maps only ping, mftpdl, mftpul and iperf. bwt, multi and unknown types give null. Each call
     * is logged.
     */
    public JSONObject getTaskByType(String taskType){
        AppLog.info(tag, "--multitask:"+taskType);
        if(taskType.equals(TaskType.ping.name())){
            return pingTask;
        }else if(taskType.equals(TaskType.mftpdl.name())){
            return mftpDlTask;
        }else if(taskType.equals(TaskType.mftpul.name())){
            return mftpUlTask;
        }else if(taskType.equals(TaskType.iperf.name())){
            return iperfTask;
        }else{
            return null;
        }
    }

    /**
     * Reflects the last updateFirstEnabled run, which happens at construction or on the latest
     * save().
     */
    public boolean isFirstServersValid() {
        return firstServersValid;
    }

    /**
     * Reads the mftpdl entry inside MultiList, not the standalone mftpdl task's TaskEnable.
     * Returns false when no such entry exists or on a JSON error.
     */
    public boolean isMftpDlEnabled() {
        try {
            for (int i=0; i<multiList.length(); i++) {
                if(TaskType.mftpdl.name().equals(multiList.getJSONObject(i).getString(ConfigKeys.TaskType.name()))){
                    return multiList.getJSONObject(i).getBoolean(ConfigKeys.TaskEnable.name());
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * The plan is written first, and the enabled-task state is then recomputed so setter edits
     * such as a toggled TaskEnable show up. The history is written last, only when dirty. With no
     * planRoot nothing is written and dirty stays set.
     */
    public void save(){
        if(planRoot!=null) {
            FileUtil.writeText(AppPaths.getTestPlanFile(context), planRoot.toString());

            updateFirstEnabled();

            if (dirty) {
                // Cleared before the write, so a history change made during the write would not be
                // lost by resetting the flag afterwards.
                dirty = false;
                FileUtil.writeText(AppPaths.getFtpHistoryFile(context), ftpServers.toString());
            }
        }
    }
}
