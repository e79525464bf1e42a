/*
 * Factory for formatters keyed by numeric format ids. `createFormat` maps an id to a `Format`
 * subclass only when the declared `DataType` fits that id's family, or when `ignoreType` is set;
 * otherwise it falls back to the shared standard formatter for the type. Ids are grouped by range:
 * 401-412 are numeric date layouts, 451-459 are spelled or special dates, 501-510 are intervals,
 * 601/602/650/651 are numbers, 701 is boolean and 1001/1002 are metatree nodes. The time zone
 * helpers shift a value only for ids that carry both a date and a clock time.
 */
package inform.agent.scripts.format;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.TimeZoneHost;
import inform.agent.db.types.DataType;

import java.io.IOException;

public class FormatManager {
   /**
    * Shared instances with id 0 that `getStdFormat` returns; every caller that falls back to one
    * of them receives the same object.
    */
   public static final Format stdFormat = new Format (0);
   public static final Format stdIntFormat = new IntegerFormat (0);
   public static final Format stdBoolFormat = new BoolFormat (0);
   public static final Format stdMetatreeNodeFormat = new MetatreeNodeFormat (0);

   /**
    * `DateFormat.toStringWithFormat` has a pattern for each of these twelve ids.
    */
   public static final int DATETIME_DD_MM_YYYY = 401;
   public static final int DATETIME_MM_YYYY = 402;
   public static final int DATETIME_YYYY = 403;
   public static final int DATETIME_HH_MM = 404;
   public static final int DATETIME_HH_MM_SS = 405;
   public static final int DATETIME_DD_MM_YYYY_HH_MM = 406 ;
   public static final int DATETIME_HH = 407;
   public static final int DATETIME_DD = 408;
   public static final int DATETIME_DD_MM = 409;
   public static final int DATETIME_DD_MM_YYYY_HH_MM_SS = 410 ;
   public static final int DATETIME_Q_YYYY = 411;
   public static final int DATETIME_YYYY_MM_DD = 412;

   /**
    * Ids 451-454 go to `SpellDateFormat` with options, and 455-459 go to `SpecDateFormat` without
    * them.
    */
   public static final int DATETIME_DD_MONTH_YYYY = 451;
   public static final int DATETIME_MONTH_YYYY = 452;
   public static final int DATETIME_DD_MONTH = 453;
   public static final int DATETIME_MONTH = 454;
   public static final int DATETIME_10D_MONTH = 455;
   public static final int DATETIME_HY_YYYY = 456;
   public static final int DATETIME_10D = 457;
   public static final int DATETIME_Q = 458;
   public static final int DATETIME_HY = 459;

   public static final int INTERVAL_HHH_MM_SS = 501;
   public static final int INTERVAL_MMM_SS = 502;
   public static final int INTERVAL_SSS = 503;
   public static final int INTERVAL_HHH_MM = 504;
   public static final int INTERVAL_MMM = 505;
   public static final int INTERVAL_HHH = 506;
   public static final int INTERVAL_YYYY_DDD_HH_CC = 507;
   public static final int INTERVAL_DDD_HH_MM_CC = 508;
   public static final int INTERVAL_DDD_HH_MM = 509;
   public static final int INTERVAL_DDD_HH = 510;

   /**
    * These number ids are accepted when the declared type is either `FLOAT` or `INTEGER`.
    */
   public static final int FLOAT_STD = 601;
   public static final int FLOAT_MONEY = 602;
   public static final int FLOAT_MONEY_SPELL = 650;
   public static final int FLOAT_SPELL = 651;

   public static final int BOOL_CUSTOM = 701;

   public static final int METATREENODE_TRUNK = 1001;
   public static final int METATREENODE_FULL = 1002;

   /**
    * Applies the type check; it is the same as passing `ignoreType` false.
    */
   public static Format createFormat (int id, DataType type, byte[] options) throws InformException {
      return createFormat (id, type, options, false);
   }

   /**
    * Example: id 601 with type `STRING` matches the case but fails the type test, breaks out and
    * returns `stdFormat`. An unknown id such as 999 falls to the same fallback. `options` is
    * passed only to the classes that take it.
    */
   public static Format createFormat (int id, DataType type, byte[] options, boolean ignoreType) throws InformException {
      try {
         switch (id) {
            case DATETIME_DD_MM_YYYY_HH_MM:
            case DATETIME_DD_MM_YYYY_HH_MM_SS:
            case DATETIME_DD_MM_YYYY:
            case DATETIME_DD_MM:
            case DATETIME_HH_MM:
            case DATETIME_HH_MM_SS:
            case DATETIME_HH:
            case DATETIME_DD:
            case DATETIME_MM_YYYY:
            case DATETIME_Q_YYYY:
            case DATETIME_YYYY:
            case DATETIME_YYYY_MM_DD:
               // A type mismatch is not an error: the switch breaks and the standard formatter for
               // the type is returned.
               if (ignoreType || type == DataType.DATE_TIME)
                  return new DateFormat (id);
               break;
            case DATETIME_DD_MONTH_YYYY:
            case DATETIME_MONTH_YYYY:
            case DATETIME_DD_MONTH:
            case DATETIME_MONTH:
               if (ignoreType || type == DataType.DATE_TIME)
                  return new SpellDateFormat (id, options);
               break;
            case DATETIME_10D_MONTH:
            case DATETIME_HY_YYYY:
            case DATETIME_10D:
            case DATETIME_Q:
            case DATETIME_HY:
               if (ignoreType || type == DataType.DATE_TIME)
                  return new SpecDateFormat(id);
               break;
            case INTERVAL_HHH_MM_SS:
            case INTERVAL_MMM_SS:
            case INTERVAL_SSS:
            case INTERVAL_HHH_MM:
            case INTERVAL_MMM:
            case INTERVAL_HHH:
            case INTERVAL_YYYY_DDD_HH_CC:
            case INTERVAL_DDD_HH_MM_CC:
            case INTERVAL_DDD_HH_MM:
            case INTERVAL_DDD_HH:
               if (ignoreType || type == DataType.INTERVAL)
                  return new IntervalFormat (id, options);
               break;
            case FLOAT_STD:
               if (ignoreType || type == DataType.FLOAT || type == DataType.INTEGER )
                  return new FloatFormat (id, options);
               break;
            case FLOAT_MONEY:
               if (ignoreType || type == DataType.FLOAT || type == DataType.INTEGER )
                  return new MoneyFormat (id, options);
               break;
            case FLOAT_SPELL:
               if (ignoreType || type == DataType.FLOAT || type == DataType.INTEGER )
                  return new SpellNumberFormat(id, options);
               break;
            case FLOAT_MONEY_SPELL:
               if (ignoreType || type == DataType.FLOAT || type == DataType.INTEGER )
                  return new SpellMoneyFormat(id, options);
               break;
            case BOOL_CUSTOM:
               if (ignoreType || type == DataType.BOOLEAN)
                  return new BoolFormat (id, options);
               break;
           case METATREENODE_TRUNK:
           case METATREENODE_FULL:
               if (ignoreType || type == DataType.METATREE_NODE) {
                  return new MetatreeNodeFormat(id);
               }
               break;
         }
      } catch (IOException e) { throw InformException.wrap (e); }
      return getStdFormat (type);
   }

   /**
    * `type` must be non-null, since switching on a null enum throws `NullPointerException`. Types
    * not listed, such as `DATE_TIME` or `FLOAT`, get the plain `stdFormat`.
    */
   public static Format getStdFormat (DataType type) {
      switch (type) {
         case INTEGER:
            return stdIntFormat;
         case METATREE_NODE:
            return stdMetatreeNodeFormat;
         case BOOLEAN:
            return stdBoolFormat;
         default: return stdFormat;
      }
   }

   /**
    * Only the two layouts with both a date and a clock time count; time-only ids such as `HH_MM`
    * return false.
    */
   public static boolean hasTime(int format) {
      switch (format) {
         case DATETIME_DD_MM_YYYY_HH_MM:
         case DATETIME_DD_MM_YYYY_HH_MM_SS:
            return true;
         default:
            return false;
      }
   }

   /**
    * The value shifts only when the host is not in the server zone and the format shows a time;
    * for example, a `DD_MM_YYYY` value is returned unchanged.
    */
   public static double toServerTime (double value, int format, TimeZoneHost timeZoneHost) {
      if (!DateTime.isServerTimeZoneHost (timeZoneHost) && hasTime (format))
         return DateTime.toServerTime (value, timeZoneHost);
      else
         return value;
   }

   /**
    * The inverse of `toServerTime`, under the same two conditions.
    */
   public static double fromServerTime (double value, int format, TimeZoneHost timeZoneHost) {
      if (!DateTime.isServerTimeZoneHost (timeZoneHost) && hasTime (format))
         return DateTime.fromServerTime (value, timeZoneHost);
      else
         return value;
   }

   /**
    * The enum repeats the int constants' numbers independently, so a change to one list must be
    * repeated in the other.
    */
   public enum FormatType {
      DATETIME_DD_MM_YYYY (401),
      DATETIME_MM_YYYY (402),
      DATETIME_YYYY (403),
      DATETIME_HH_MM (404),
      DATETIME_HH_MM_SS (405),
      DATETIME_DD_MM_YYYY_HH_MM (406),
      DATETIME_HH (407),
      DATETIME_DD (408),
      DATETIME_DD_MM (409),
      DATETIME_DD_MM_YYYY_HH_MM_SS (410),
      DATETIME_Q_YYYY (411),
      DATETIME_YYYY_MM_DD (412),

      DATETIME_DD_MONTH_YYYY (451),
      DATETIME_MONTH_YYYY (452),
      DATETIME_DD_MONTH (453),
      DATETIME_MONTH (454),
      DATETIME_10D_MONTH (455),
      DATETIME_HY_YYYY (456),
      DATETIME_10D (457),
      DATETIME_Q (458),
      DATETIME_HY (459),

      INTERVAL_HHH_MM_SS (501),
      INTERVAL_MMM_SS (502),
      INTERVAL_SSS (503),
      INTERVAL_HHH_MM (504),
      INTERVAL_MMM (505),
      INTERVAL_HHH (506),
      INTERVAL_YYYY_DDD_HH_CC(507),
      INTERVAL_DDD_HH_MM_CC(508),
      INTERVAL_DDD_HH_MM(509),
      INTERVAL_DDD_HH(510),

      FLOAT_STD(601),
      FLOAT_MONEY(602),
      FLOAT_MONEY_SPELL(650),
      FLOAT_SPELL(651),

      BOOL_CUSTOM(701),
      METATREENODE_TRUNK(1001),
      METATREENODE_FULL(1002);


      private int formatId;
      private FormatType (int formatId) {
         this.formatId = formatId;
      }

      public int getFormatId () {
         return formatId;
      }
   }

}
