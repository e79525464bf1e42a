package inform.common;

import inform.adt.InformException;

/**
 * Hands out ids. An id template is a multiple of 100; its holder numbers ids template+1 ..
 * template+99 itself. The templates come from the standard generator until another is set.
 */
public final class IdGenerator {

    private static final int MAX_COUNTER = 99;

    private static TemplateIDGenerator templateGenerator = new StandardTemplateIDGenerator();

    private static double template;
    private static int counter = MAX_COUNTER;

    public static synchronized void setTemplateGenerator(TemplateIDGenerator generator) {
        templateGenerator = generator;
        counter = MAX_COUNTER;
    }

    public static double generateTemplate() throws InformException {
        TemplateIDGenerator generator;
        synchronized (IdGenerator.class) {
            generator = templateGenerator;
        }
        return generator.generateTemplate();
    }

    /**
     * The template sent to a client at login.
     */
    public static double generateLoginTemplate() throws InformException {
        return generateTemplate();
    }

    /**
     * A new id for the server's own records: the next number of the current template, taking a
     * new template once its 99 numbers are used.
     */
    public static synchronized double genId() throws InformException {
        if (counter >= MAX_COUNTER) {
            template = templateGenerator.generateTemplate();
            counter = 0;
        }
        return template + ++counter;
    }

    private IdGenerator() {
    }
}
