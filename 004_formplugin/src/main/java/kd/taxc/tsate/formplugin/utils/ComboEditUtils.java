/*
 * Restricts a combo field's dropdown to given values declared on its property and selects the
 * first match in the form model.
 */
package kd.taxc.tsate.formplugin.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

public class ComboEditUtils {

    public static void setOptions(ComboEdit ctl, List<String> options) {
        ctl.setComboItems(null);

        ComboProp property = (ComboProp) ctl.getProperty();
        List<ValueMapItem> valueMapItems = property.getComboItems();
        List<ComboItem> comboItems = new ArrayList<>(valueMapItems.size());
        // Order follows the property's declared items, not options; unknown option values are
        // ignored.
        valueMapItems.stream().filter(o -> options.contains(o.getValue())).forEach(k -> comboItems.add(new ComboItem(k.getName(), k.getValue())));
        ctl.setComboItems(comboItems);
        // With no match, the model value stays unchanged.
        if (comboItems.size() > 0) {
            ctl.getModel().setValue(ctl.getKey(), comboItems.get(0).getValue());
        }
    }
}
