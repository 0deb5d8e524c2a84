/*
 * Ties a channel code to a comma-separated list of type strings, and getSbpzTypeEnumByChannel
 * picks the first constant whose channel matches.
 */
package kd.taxc.tsate.common.enums;

import kd.taxc.tsate.common.constant.SupplierEnum;

public enum SbpzTypeEnum {

    KDDIRECT("1","WSPZ,KKJT,SBJT,SBBFILE"),
    CLOUNDCC("3","WSPZ"),
    GXDZSJ("6","WSPZ"),
    YZF("5","WSPZ,SBBFILE"),
    QXY(SupplierEnum.QXY.getCode(),"WSPZ,SBBFILE");

    private String channel;
    private String type;

    SbpzTypeEnum(String channel,String type) {
        this.channel = channel;
        this.type = type;
    }

    /**
     * Calls equalsIgnoreCase on the argument, so a null channel throws NullPointerException and an
     * unknown one returns null; for example "5" returns YZF, whose type is "WSPZ,SBBFILE".
     */
    public static SbpzTypeEnum getSbpzTypeEnumByChannel(String channel){
        SbpzTypeEnum[] values = SbpzTypeEnum.values();
        for (SbpzTypeEnum value : values) {
            if(channel.equalsIgnoreCase(value.getChannel())){
                return value;
            }
        }
        return null;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
