/*
 * Pairs each kd code with a zwy code as fixed strings, and looks a constant up by its kd code.
 */
package kd.taxc.tsate.msmessage.service.zwy.constant;

/**
 * 征务云、代伏手负人能力交互映射
 */
public enum ZwyDfsfMappingEnums {

    CWFZR("0","2"),
    BSR("1","5"),
    FR("2","1"),
    SWDLR("3","7"),
    GPY("4","6"),
    QT("5","8");
    private String kdCode;
    private String zwyCode;

    ZwyDfsfMappingEnums(String kdCode, String zwyCode) {
        this.kdCode = kdCode;
        this.zwyCode = zwyCode;
    }

    public String getKdCode() {
        return kdCode;
    }

    public String getZwyCode() {
        return zwyCode;
    }

    public static ZwyDfsfMappingEnums valueOfKdCode(String kdCode){
        for (ZwyDfsfMappingEnums value : ZwyDfsfMappingEnums.values()){
            String code = value.getKdCode();
            // Linear scan in declaration order; for example "3" matches SWDLR, whose zwy code is
            // "7", while an unknown or null kdCode falls through to null.
            if(code.equals(kdCode)){
                return value;
            }
        }
        return null;
    }
}
