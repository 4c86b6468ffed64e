package kd.bos.form.operate;

/**
 * Stand-in for the host platform: a toolbar operation of a form (e.g. "exportexcel").
 */
public class FormOperate {

    private final String operateKey;

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
