package projects;

import app.push.register.PushSettings;

import java.util.Comparator;

/**
 * Orders [PushSettings] projects by their seconds, highest first.
 *
 * @see Comparator
 */
public class ProjectSecondsComparator implements Comparator
{

    /**
     * Constructor
     *
     * @param fragment       [ProjectsFragment] reference (not used)
     */
    public ProjectSecondsComparator(ProjectsFragment fragment) { }


    /**
     * Compares 2 [PushSettings] elements by their seconds.
     *
     * @param o1 [[PushSettings]] element 1 to compare
     * @param o2 [[PushSettings]] element 2 to compare
     *
     * @return a negative value if *o1* has more seconds than *o2*,
     *        `0` if both are equal,
     *        a positive value if *o1* has fewer seconds than *o2*
     *
     * @see Comparator
     */
    @Override
    public int compare (Object o1, Object o2) {
        PushSettings item1 = (PushSettings) o1;
        PushSettings item2 = (PushSettings) o2;

        // Descending by seconds: for 3600 and 1800 this returns 1800 - 3600 = -1800, so the
        // 3600-second project sorts first.
        return (item2.seconds - item1.seconds);
    }
}
