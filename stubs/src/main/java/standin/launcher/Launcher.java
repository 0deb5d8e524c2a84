package standin.launcher;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.DispatchServiceHelper;
import standin.service.ServiceRecords;
import standin.service.ServiceRegistry;
import standin.store.DataStore;
import standin.view.ViewDriver;

/**
 * 替身机制：启动器。替平台做它那一份而不多做：装入预置数据与数据文件，再以平台调用的类启动一项作业，
 * 打印插件对界面做的事、返回值、派发的作业与事件、增改删的行，并可把库写回文件，供下一次运行接着用。
 * <pre>
 * 用法: tsate [--data 文件]... [--save 文件] 命令 ...
 *   form  表单标识 插件类[,插件类] [步骤...]    打开表单（插件挂在表单上）并依次触发步骤
 *   list  实体标识 插件类[,插件类] [步骤...]    打开单据列表
 *   task  任务类 [键=值...]                     调度任务：execute(RequestContext, 参数)，参数值为文本（同调度计划的参数）
 *   service 云/应用/服务 方法 [JSON 参数...]    微服务：DispatchServiceHelper.invokeBizService
 *   webapi 插件类 JSON 对象                     Web API 插件：doCustomService(参数)
 *   upgrade 升级服务类                          升级服务：afterExecuteSqlWithResult
 *   skill 技能类 技能编码 [开始日期 结束日期]    技能：pullData(SkillRunContext)
 *   import 实体标识 引入插件类 行文件 [new|override|overridenew]
 *                                               批量引入：行文件为 JSON 数组（一行一个对象，字段 -> 值，基础资料写 {"number": ..}），
 *                                               第 i 个为第 i 行；先 beforeSave 后 save，打印引入日志
 *   call 类全名 方法 [JSON 参数...]             应用外的调用方按类名建服务（静态方法不建）并调用其公开方法
 * 步骤（param、select 先于打开界面执行，其余按给出的顺序）：
 *   param:键=值  select:主键,主键  entries:分录标识:主键,...  filter:字段=值,值
 *   click:控件  item:工具栏按钮  op:操作[:变量=值,...]  op-fail:操作  link:字段:主键  set:字段=值  change:字段
 *   f7:字段  filterf7:字段:实体  confirm:回调标识:Yes|No|OK|Cancel  closed:动作标识:JSON（yyyy-MM-dd 带回日期）
 *   filterinit:字段,字段  search:字段=值,值  setfilter  load[:列,列]  child:序号:插件类[,插件类]
 * </pre>
 * 值按 JSON 解析（数字、true、[..]、{..}），不是 JSON 时按文本。
 */
public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        List<String> dataFiles = new ArrayList<>();
        String saveFile = null;
        while (!rest.isEmpty() && rest.get(0).startsWith("--")) {
            String option = rest.remove(0);
            if (rest.isEmpty()) {
                usage("选项缺少取值：" + option);
            }
            if ("--data".equals(option)) {
                dataFiles.add(rest.remove(0));
            } else if ("--save".equals(option)) {
                saveFile = rest.remove(0);
            } else {
                usage("未知选项：" + option);
            }
        }
        if (rest.isEmpty()) {
            usage("缺少命令");
        }
        DataStore.reset();
        for (String file : dataFiles) {
            DataStore.load(new File(file));
        }
        ServiceRecords.clear();
        DataStore.Snapshot before = DataStore.snapshot();
        String command = rest.remove(0);
        Object result;
        try {
            result = run(command, rest);
        } finally {
            printRecords(before);
            if (saveFile != null) {
                DataStore.save(new File(saveFile));
                System.out.println("库已写回：" + saveFile);
            }
        }
        if (result != null) {
            System.out.println("返回: " + JSON.toJSONString(result, SerializerFeature.WriteDateUseDateFormat,
                    SerializerFeature.DisableCircularReferenceDetect));
        }
    }

    private static Object run(String command, List<String> args) throws Exception {
        switch (command) {
            case "form":
            case "list":
                need(args, 2, command + " 标识 插件类");
                ViewDriver driver = view("list".equals(command), args.get(0), args.get(1), args.subList(2, args.size()));
                System.out.println(driver.summary());
                return null;
            case "task":
                need(args, 1, "task 任务类");
                AbstractTask task = (AbstractTask) newInstance(args.get(0));
                Map<String, Object> params = new LinkedHashMap<>();
                for (String pair : args.subList(1, args.size())) {
                    int eq = pair.indexOf('=');
                    params.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
                task.execute(RequestContext.get(), params);
                return null;
            case "service":
                need(args, 2, "service 云/应用/服务 方法");
                String[] path = args.get(0).split("/");
                Object[] serviceArgs = arguments(args);
                castArgs(ServiceRegistry.getService(path[0], path[1], path[2]).getClass(), args.get(1), serviceArgs);
                return DispatchServiceHelper.invokeBizService(path[0], path[1], path[2], args.get(1), serviceArgs);
            case "webapi":
                need(args, 2, "webapi 插件类 JSON");
                Object plugin = newInstance(args.get(0));
                Method method = plugin.getClass().getMethod("doCustomService", Map.class);
                return method.invoke(plugin, JSON.parseObject(args.get(1)));
            case "upgrade":
                need(args, 1, "upgrade 升级服务类");
                return ((IUpgradeService) newInstance(args.get(0))).afterExecuteSqlWithResult(null, null, "taxc", null);
            case "skill":
                need(args, 2, "skill 技能类 技能编码");
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                SkillRunContext context = new SkillRunContext(args.get(1),
                        args.size() > 2 ? format.parse(args.get(2)) : null, args.size() > 3 ? format.parse(args.get(3)) : null);
                return ((ISkillRunnable) newInstance(args.get(0))).pullData(context);
            case "import":
                need(args, 3, "import 实体标识 引入插件类 行文件");
                return importRows(args);
            case "call":
                need(args, 2, "call 类全名 方法");
                Class<?> type = Class.forName(args.get(0));
                Object[] callArgs = arguments(args);
                Method target = castArgs(type, args.get(1), callArgs);
                return target.invoke(Modifier.isStatic(target.getModifiers()) ? null : newInstance(args.get(0)), callArgs);
            default:
                usage("未知命令：" + command);
                return null;
        }
    }

    /** 平台的批量引入：Excel 行转成的数据交给引入插件（先 beforeSave 校验，再 save 保存） */
    private static ApiResult importRows(List<String> args) throws Exception {
        JSONArray rows = JSON.parseArray(new String(Files.readAllBytes(new File(args.get(2)).toPath()), StandardCharsets.UTF_8));
        List<ImportBillData> billDatas = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            billDatas.add(new ImportBillData(rows.getJSONObject(i), i + 1));
        }
        ImportLogger logger = new ImportLogger();
        ImportContext context = new ImportContext(args.get(0),
                Collections.singletonMap("importtype", args.size() > 3 ? args.get(3) : "new"));
        ApiResult result = ((BatchImportPlugin) newInstance(args.get(1))).importData(context, billDatas, logger);
        for (ImportLogger.Log log : logger.getLogs()) {
            System.out.println("引入日志: " + log);
        }
        return result;
    }

    private static ViewDriver view(boolean list, String id, String plugins, List<String> steps) throws Exception {
        Map<String, Object> customParams = new LinkedHashMap<>();
        List<String> events = new ArrayList<>();
        List<String> selections = new ArrayList<>();
        for (String step : steps) {
            if (step.startsWith("param:")) {
                String pair = step.substring(6);
                int eq = pair.indexOf('=');
                customParams.put(pair.substring(0, eq), value(pair.substring(eq + 1)));
            } else if (step.startsWith("select:") || step.startsWith("entries:") || step.startsWith("filter:")) {
                selections.add(step);
            } else {
                events.add(step);
            }
        }
        Class<?>[] pluginClasses = classes(plugins);
        ViewDriver driver = list ? ViewDriver.list(id, customParams, pluginClasses)
                : ViewDriver.form(id, customParams, pluginClasses);
        for (String step : selections) {
            String[] parts = step.split(":", 3);
            if ("select".equals(parts[0])) {
                driver.select((Object[]) values(parts[1]));
            } else if ("entries".equals(parts[0])) {
                driver.selectEntries(parts[1], (Object[]) values(parts[2]));
            } else {
                String pair = parts[1];
                int eq = pair.indexOf('=');
                driver.controlFilter(pair.substring(0, eq), (Object[]) values(pair.substring(eq + 1)));
            }
        }
        driver.open();
        for (String step : events) {
            driver = event(driver, step);
        }
        return driver;
    }

    private static ViewDriver event(ViewDriver driver, String step) throws Exception {
        String[] parts = step.split(":", 3);
        String name = parts[0];
        String arg = parts.length > 1 ? parts[1] : "";
        switch (name) {
            case "click":
                return driver.click(arg);
            case "item":
                return driver.itemClick(arg);
            case "op":
            case "op-fail":
                Map<String, String> vars = null;
                if (parts.length > 2) {
                    vars = new LinkedHashMap<>();
                    for (String pair : parts[2].split(",")) {
                        vars.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                    }
                }
                driver.operation(arg, vars, "op".equals(name));
                return driver;
            case "link":
                return driver.hyperLinkClick(arg, value(parts[2]));
            case "set":
                int eq = arg.indexOf('=');
                String raw = step.substring(step.indexOf('=') + 1);
                return driver.setValue(arg.substring(0, eq), value(raw));
            case "change":
                return driver.propertyChanged(arg);
            case "f7":
                driver.beforeF7Select(arg);
                return driver;
            case "filterf7":
                driver.filterBeforeF7Select(arg, parts[2]);
                return driver;
            case "confirm":
                return driver.confirm(arg, MessageBoxResult.valueOf(parts[2]));
            case "closed":
                Object returnData = parts.length > 2 ? value(parts[2]) : null;
                // 日期界面（如 tsate_paydate_confirm）带回的是日期：写成 yyyy-MM-dd 的返回值按日期传
                if (returnData instanceof String && ((String) returnData).matches("\\d{4}-\\d{2}-\\d{2}")) {
                    returnData = standin.store.Values.toDate(returnData);
                }
                return driver.closedCallBack(arg, returnData);
            case "filterinit":
                driver.filterContainerInit(arg.split(","), null);
                return driver;
            case "search":
                int at = arg.indexOf('=');
                driver.search(ViewDriver.filterValue(arg.substring(0, at), (Object[]) values(arg.substring(at + 1))));
                return driver;
            case "setfilter":
                driver.setFilter();
                return driver;
            case "load":
                driver.loadList(arg.isEmpty() ? new String[0] : arg.split(","));
                return driver;
            case "child":
                System.out.println(driver.summary());
                ViewDriver child = driver.child(Integer.parseInt(arg), classes(parts[2]));
                child.open();
                return child;
            default:
                usage("未知步骤：" + step);
                return driver;
        }
    }

    private static void printRecords(DataStore.Snapshot before) {
        for (Map<String, Object> job : ServiceRecords.getJobs()) {
            System.out.println("作业: " + JSON.toJSONString(job, SerializerFeature.WriteDateUseDateFormat));
        }
        for (Map<String, Object> event : ServiceRecords.getEvents()) {
            System.out.println("事件: " + JSON.toJSONString(event, SerializerFeature.WriteDateUseDateFormat));
        }
        List<DataStore.Change> changes = DataStore.diff(before);
        System.out.println("增改删的行: " + changes.size());
        if (!changes.isEmpty()) {
            System.out.println(DataStore.describe(changes));
        }
    }

    private static Object value(String text) {
        try {
            return JSON.parse(text);
        } catch (RuntimeException e) {
            return text;
        }
    }

    /** 命令行第 3 个起的参数，按 JSON 取值 */
    private static Object[] arguments(List<String> args) {
        Object[] values = new Object[args.size() - 2];
        for (int i = 2; i < args.size(); i++) {
            values[i - 2] = value(args.get(i));
        }
        return values;
    }

    /**
     * 命令行参数按服务方法的参数类型转换（如数字转 Long、"yyyy-MM-dd" 转 Date，集合按元素类型如 List&lt;Long&gt;），
     * 平台经远程调用传参时同样按类型还原；返回这个方法。
     */
    private static Method castArgs(Class<?> service, String methodName, Object[] serviceArgs) {
        for (Method m : service.getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == serviceArgs.length) {
                Class<?>[] types = m.getParameterTypes();
                Type[] generic = m.getGenericParameterTypes();
                for (int i = 0; i < types.length; i++) {
                    Type type = Collection.class.isAssignableFrom(types[i]) ? generic[i] : types[i];
                    serviceArgs[i] = TypeUtils.cast(serviceArgs[i], type, ParserConfig.getGlobalInstance());
                }
                return m;
            }
        }
        usage("没有公开方法：" + service.getName() + "." + methodName + "（" + serviceArgs.length + " 个参数）");
        return null;
    }

    private static Object[] values(String text) {
        String[] parts = text.split(",");
        Object[] values = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = value(parts[i]);
        }
        return values;
    }

    private static Class<?>[] classes(String names) throws ClassNotFoundException {
        String[] parts = names.split(",");
        Class<?>[] classes = new Class<?>[parts.length];
        for (int i = 0; i < parts.length; i++) {
            classes[i] = Class.forName(parts[i]);
        }
        return classes;
    }

    private static Object newInstance(String className) throws ReflectiveOperationException {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private static void need(List<String> args, int count, String form) {
        if (args.size() < count) {
            usage("用法：" + form);
        }
    }

    private static void usage(String message) {
        throw new IllegalArgumentException(message + "（用法见 standin.launcher.Launcher 的说明）");
    }
}
