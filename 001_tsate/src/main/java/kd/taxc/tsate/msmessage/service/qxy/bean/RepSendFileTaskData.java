/*
 * Empty subtype of RepTaskData that gives this task response its own type.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

public class RepSendFileTaskData extends RepTaskData {

}
