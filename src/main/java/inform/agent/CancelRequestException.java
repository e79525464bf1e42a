/*
 * Unchecked exception with no constructors, fields or message of its own.
 */
package inform.agent;

public class CancelRequestException extends RuntimeException
{
}
