/**
 * Image names: imageNames are the 15 images behind GameCanvas.nameIds (spares are drawn by
 * nobody), introImages the pictures of the two intro pages.
 */
public class StageNames {
    public static String[] imageNames = {
        "spare0", "panel_frame", "spare2", "equip_header", "align_marker",
        "quest_mark", "spare6", "corner_labels", "save_icon", "grade_strip",
        "row_icon", "row_icon_on", "spare12", "spare13", "button"
    };
    public static String[] introImages = {"intro1", "intro2"};
}
