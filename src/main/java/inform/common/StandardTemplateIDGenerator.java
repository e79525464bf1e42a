package inform.common;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

// default template ID generator

public class StandardTemplateIDGenerator extends TemplateIDGenerator {

// private constants

    private static final long MSECS_IN_DAY = 24L * 60L * 60L * 1000L; // number of milliseconds in a day

    private static final long BASE_DATE; //millisecond time of Jan. 1, 2000

    private static final int TEMPLATE_DEV; // random deviation of template ID, in milliseconds

// private static variables

    private static long template_msecs; // last template msecs

// static intialzer

    static {

        Calendar cal= new GregorianCalendar(2000,  0, 1);
        BASE_DATE  = cal.getTimeInMillis();

        Random r = new SecureRandom();
        // A fixed random offset below 1009 ms per process, so separate processes started together
        // are less likely to produce the same IDs.
        TEMPLATE_DEV = r.nextInt(1009);

    }


// instance constructor

    public StandardTemplateIDGenerator() {
    }

// public methods

    public double generateTemplate() {

        long curr = System.currentTimeMillis();
        // Milliseconds since 2000 wrap every 333 years (about 1.05e13 ms) and are shifted back by
        // the random offset.
        long msecs = (curr - BASE_DATE) % (MSECS_IN_DAY*333*365) - TEMPLATE_DEV;

        // If the clock has not advanced or went backwards, the last value plus one is used; this
        // check and update are synchronized.
        synchronized ( StandardTemplateIDGenerator.class ) {
        if ( template_msecs >= msecs ) // keep template IDs strictly increasing
            msecs = template_msecs + 1;
        // Scaling by 100 leaves room below each step, e.g. 5,000 ms becomes 500,000.0; values stay
        // far below 2^53, so the double is exact.
        double result = 100L*msecs;

        template_msecs = msecs;

        return result;
        }
    }

}
