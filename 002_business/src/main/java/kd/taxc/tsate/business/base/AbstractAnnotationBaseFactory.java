/*
 * Finds handler classes by annotation for a concrete factory. The concrete factory's own
 * AnnotationFactory annotation supplies the package path to scan, the handler annotation type and
 * a handler supertype. The constructor scans once and caches the matching classes. getHandler then
 * asks the subclass's match for each cached class's annotation and returns a new instance of each
 * match. A subclass without AnnotationFactory throws KDBizException from the constructor.
 */
package kd.taxc.tsate.business.base;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.common.constant.annotation.AnnotationFactory;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.ResourceUtils;

public abstract class AbstractAnnotationBaseFactory<T> {

    Log LOGGER = LogFactory.getLog(AbstractAnnotationBaseFactory.class);
    private List<Class> classCache;

    protected AbstractAnnotationBaseFactory() {
        // This runs during construction, so overridden classPath, annotionClass or handlerClass
        // run before the subclass's own fields are initialised.
        this.classCache = scanHanlerCalss();
    }

    @SuppressWarnings({"unchecked","rawtypes"})
    protected List<T> getHandler(Object params) {
        // Each call builds a new list and new instances; only the class list is cached.
        List<T> handlers = new ArrayList<>(8);
        for(Class clazz:classCache) {
            Annotation anno = clazz.getAnnotation(annotionClass());
            if(match(params,anno)) {
                try {
                    // newInstance needs an accessible no-arg constructor. A class that cannot be
                    // instantiated is logged and skipped, so the result may hold fewer handlers
                    // than matches, or none.
                    handlers.add((T) clazz.newInstance());
                } catch (Exception e) {
                    LOGGER.error("获取处理器失败："+ExceptionUtil.toString(e));
                }
            }
        }
        return handlers;
    }

    /**
     * 扫描带有注解的处理器类，并按处理器类型过滤
     */
    private List<Class> scanHanlerCalss(){
        List<Class>  hanlerClasses = ResourceUtils.scanClassWithAnnotion(classPath(), annotionClass());
        Class clazz = handlerClass();
        // Without a handler type, every scanned class is kept.
        if(clazz!=null){
            // Keeps classes assignable to the handler type, which includes subclasses and
            // implementations.
            return hanlerClasses.stream().filter(item->clazz.isAssignableFrom(item)).collect(Collectors.toList());
        }
        return hanlerClasses;
    }


    /**
     * 获取注解工厂所扫描的路径
     */
    protected String classPath() {
        AnnotationFactory anno = checkFactoryAnnotation();

        String classPath = anno.classPath();
        if(classPath==null || classPath.length()==0) {
            throw new KDBizException("注解工厂错误：扫描类路径未配置");
        }
        return classPath;
    }




    /***
     * 从注解工厂获取注解类型
     */
    protected Class annotionClass() {
        AnnotationFactory anno = checkFactoryAnnotation();

        Class clazz = anno.hanlderAnnotation();
        if(clazz == null) {
            throw new KDBizException("注解工厂错误：注解类未配置");
        }
        return clazz;
    }

    /**
     * 注解和关注的匹配性处理逻辑具体实现
     */
    protected abstract boolean match(Object params, Annotation anno);


    /**
     * 处理器类型过滤,如果配置了，没有则返回空的集合，如果没有配置则返回注解上的所有处理器
     */
    protected Class handlerClass() {
        AnnotationFactory anno = checkFactoryAnnotation();
        Class clazz = anno.hanlderClass();
        if(clazz==null) {
            LOGGER.info("注解工厂将不强制过滤处理器类型");
        }
        return clazz;
    }

    private AnnotationFactory checkFactoryAnnotation(){
        // getClass() returns the runtime class, so the annotation is looked up on the concrete
        // factory, not on this base.
        AnnotationFactory anno = this.getClass().getAnnotation(AnnotationFactory.class);
        if(anno==null) {
            throw new KDBizException("注解工厂缺少注解AnnotationFactory");
        }
        return anno;
    }

}
