package kd.bos.form.events;

/**
 * Stand-in for the host platform: listens to hyperlink clicks in the report grid.
 */
public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
