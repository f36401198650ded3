/*
 * Settings screen with two checkboxes, continuous refresh at index 0 and travel mode at index 1,
 * each starting from its stored flag. On OK both flags are saved, the camera canvas rebuilds its
 * city list only if travel mode changed, and the canvas is shown again and reloaded.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class SettingsForm extends Form implements CommandListener {

    private static final Command okCommand = new Command("OK",
                                                         Command.OK, 1);

    private ChoiceGroup choices = null;
    private Display display = null;
    private CameraCanvas parent = null;

    public SettingsForm(Display display, CameraCanvas parent) {
        super("Settings");

        this.display = display;
        this.parent = parent;
        choices = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);

        choices.append("Continuous Refresh", null);
        // Checkbox indexes follow append order, so each setSelectedIndex comes right after its own
        // append.
        choices.setSelectedIndex(0, RecordStorage.parseFlag(RecordStorage.loadString("auto_reload")));
        choices.append("Travel Mode", null);
        choices.setSelectedIndex(1, RecordStorage.parseFlag(RecordStorage.loadString("travel_mode")));
        append(choices);
        addCommand(okCommand);
        setCommandListener(this);
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            boolean[] selected = new boolean[choices.size()];

            choices.getSelectedFlags(selected);

            // Read before saving, so the stored value is still the previous one to compare
            // against.
            boolean oldTravelMode = RecordStorage.parseFlag(RecordStorage.loadString("travel_mode"));

            RecordStorage.saveFlag("auto_reload", selected[0]);
            RecordStorage.saveFlag("travel_mode", selected[1]);

            if(oldTravelMode != selected[1])
            {
                // refresh menu options
                parent.refreshCities(selected[1]);
            }

            // Shown before reload, so the reload runs with the canvas already current.
            display.setCurrent(parent);
            parent.reload();
        }
    }
}
