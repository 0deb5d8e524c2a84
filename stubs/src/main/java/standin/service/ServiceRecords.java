package standin.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 替身机制（非平台类）：记下调度服务派发的作业与触发的业务事件，供启动器打印
 * （"job dispatched: 类, 参数" / "event: 编码, 内容"）。
 * 作业记录键：id、name、taskClassname、params、status（running / ok / failed）、error；事件记录键：number、payload。
 */
public final class ServiceRecords {

    private static final List<Map<String, Object>> JOBS = Collections.synchronizedList(new ArrayList<>());

    private static final List<Map<String, Object>> EVENTS = Collections.synchronizedList(new ArrayList<>());

    private ServiceRecords() {
    }

    /** 记下一次派发（status 为 running），返回该记录，执行完后由调用方写入 status / error */
    public static Map<String, Object> addJob(String id, String name, String taskClassname, Map<String, Object> params) {
        Map<String, Object> job = new LinkedHashMap<>();
        job.put("id", id);
        job.put("name", name);
        job.put("taskClassname", taskClassname);
        job.put("params", params);
        job.put("status", "running");
        job.put("error", null);
        JOBS.add(job);
        return job;
    }

    public static void addEvent(String number, Object payload) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("number", number);
        event.put("payload", payload);
        EVENTS.add(event);
    }

    /** 已派发作业（按派发顺序）的副本 */
    public static List<Map<String, Object>> getJobs() {
        synchronized (JOBS) {
            return new ArrayList<>(JOBS);
        }
    }

    /** 已触发事件（按触发顺序）的副本 */
    public static List<Map<String, Object>> getEvents() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }

    public static void clear() {
        JOBS.clear();
        EVENTS.clear();
    }
}
