package no.zenlara.foundation.search;

import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Range test on one field. The bound type is fixed by the typed constructor or by the first typed
 * setter: 2 for int, 3 for double, 4 for date. Type 0 means no bound has been typed yet.
 */
public class RangeOperator extends SearchOperator {

  /**
   * Bit flags packed into one serialized value. For example, min present and inclusive with max
   * present and exclusive is 0x01|0x04|0x02 = 7.
   */
  private static final int FLAG_HAS_MIN = 0x01;
  private static final int FLAG_HAS_MAX = 0x02;
  private static final int FLAG_INC_MIN = 0x04;
  private static final int FLAG_INC_MAX = 0x08;

  /**
   * Stays 0 when built with the field-only constructor. Every setter accepts 0 and then fixes the
   * type.
   */
  private int m_type;
  private String m_field;
  private boolean m_hasMin = false;
  private boolean m_hasMax = false;
  /**
   * Bounds default to inclusive until a setter or typed constructor says otherwise.
   */
  private boolean m_inclusiveMin = true;
  private boolean m_inclusiveMax = true;
  private int m_minInt;
  private double m_minDouble;
  private Date m_minDate;
  private int m_maxInt;
  private double m_maxDouble;
  private Date m_maxDate;

  /**
   * Constructor
   *
   * @param a_field the field to filter on
   * @param a_include determines whether the specified condition
   *        will match documents or omit them.
   */
  public RangeOperator(String a_field, boolean a_include) {
    // The field check comes after super because Java requires the superclass call first. An empty
    // string fails just like null.
    super(a_include);
    m_field = a_field;

    if((m_field == null) || (m_field.length() == 0)) {
      throw new IllegalArgumentException("Field must have a value.");
    }
  }

  /**
   * Constructor
   *
   * @param a_field the field to filter on
   * @param a_min lower bound of field range
   * @param a_useMin whether to use the supplied lower bound value
   * @param a_inclusiveMin whether to match the lower bound value or not
   * @param a_max upper bound of field range
   * @param a_useMax whether to use the supplied upper bound value
   * @param a_inclusiveMax whether to match the upper bound value or not
   * @param a_include determines whether the specified condition
   *        will match documents or omit them.
   */
  public RangeOperator(String a_field, int a_min, boolean a_useMin, boolean a_inclusiveMin, int a_max, boolean a_useMax, boolean a_inclusiveMax, boolean a_include) {
    super(a_include);
    // Bounds whose use flag is false are still stored, but serialization, equals and toString
    // ignore them.
    m_type = 2;
    m_field = a_field;
    m_hasMin = a_useMin;
    m_inclusiveMin = a_inclusiveMin;
    m_minInt = a_min;
    m_hasMax = a_useMax;
    m_inclusiveMax = a_inclusiveMax;
    m_maxInt = a_max;

    if((m_field == null) || (m_field.length() == 0)) {
      throw new IllegalArgumentException("Field must have a value.");
    }
  }

  /**
   * Constructor
   *
   * @param a_field the field to filter on
   * @param a_min lower bound of field range
   * @param a_useMin whether to use the supplied lower bound value
   * @param a_inclusiveMin whether to match the lower bound value or not
   * @param a_max upper bound of field range
   * @param a_useMax whether to use the supplied upper bound value
   * @param a_inclusiveMax whether to match the upper bound value or not
   * @param a_include determines whether the specified condition
   *        will match documents or omit them.
   */
  public RangeOperator(String a_field, double a_min, boolean a_useMin, boolean a_inclusiveMin, double a_max, boolean a_useMax, boolean a_inclusiveMax, boolean a_include) {
    super(a_include);
    m_type = 3;
    m_field = a_field;
    m_hasMin = a_useMin;
    m_inclusiveMin = a_inclusiveMin;
    m_minDouble = a_min;
    m_hasMax = a_useMax;
    m_inclusiveMax = a_inclusiveMax;
    m_maxDouble = a_max;

    if((m_field == null) || (m_field.length() == 0)) {
      throw new IllegalArgumentException("Field must have a value.");
    }
  }

  /**
   * Constructor
   *
   * @param a_field the field to filter on
   * @param a_min lower bound of field range
   * @param a_useMin whether to use the supplied lower bound value
   * @param a_inclusiveMin whether to match the lower bound value or not
   * @param a_max upper bound of field range
   * @param a_useMax whether to use the supplied upper bound value
   * @param a_inclusiveMax whether to match the upper bound value or not
   * @param a_include determines whether the specified condition
   *        will match documents or omit them.
   */
  public RangeOperator(String a_field, Date a_min, boolean a_useMin, boolean a_inclusiveMin, Date a_max, boolean a_useMax, boolean a_inclusiveMax, boolean a_include) {
    super(a_include);
    m_type = 4;
    m_field = a_field;
    m_hasMin = a_useMin;
    m_inclusiveMin = a_inclusiveMin;
    m_minDate = a_min;
    m_hasMax = a_useMax;
    m_inclusiveMax = a_inclusiveMax;
    m_maxDate = a_max;

    if((m_field == null) || (m_field.length() == 0)) {
      throw new IllegalArgumentException("Field must have a value.");
    }
  }

  /**
   * Deserialization constructor
   */
  RangeOperator(Reader a_reader)
    throws IOException
  {
    super(a_reader);

    int version = readValue(a_reader);
    if (version > 1) {
      throw new IllegalArgumentException("This search operator was serialized with a later version of the Search API.");
    }

    m_field = readString(a_reader);
    // The type must be read before the flags and values because it decides how the value strings
    // are parsed. The order mirrors implementerSerialize.
    m_type = readValue(a_reader);

    int flags = readValue(a_reader);
    m_hasMin = ((flags & FLAG_HAS_MIN) != 0);
    m_hasMax = ((flags & FLAG_HAS_MAX) != 0);
    m_inclusiveMin = ((flags & FLAG_INC_MIN) != 0);
    m_inclusiveMax = ((flags & FLAG_INC_MAX) != 0);

    // Only bounds whose flag is set are present in the stream. Types 0 and 2, and any unknown
    // type, are parsed as integers.
    switch (m_type) {
      case 3:
        if (m_hasMin) {
          m_minDouble = Double.parseDouble(readString(a_reader));
        }
        if (m_hasMax) {
          m_maxDouble = Double.parseDouble(readString(a_reader));
        }
        break;
      case 4:
        try {
          if (m_hasMin) {
            // The 'Z' is matched as a literal, not as an offset, so the text is parsed in UTC.
            m_minDate = NavigatorGroup.createIso8601Format().parse(readString(a_reader));
          }
          if (m_hasMax) {
            m_maxDate = NavigatorGroup.createIso8601Format().parse(readString(a_reader));
          }
        }
        catch (ParseException ex) {
          // Parse failures surface as IOException, the same as other malformed-stream errors.
          throw new IOException("Expected an ISO-8601 date string: " + ex.getMessage());
        }
        break;
      default:
        if (m_hasMin) {
          m_minInt = Integer.parseInt(readString(a_reader));
        }
        if (m_hasMax) {
          m_maxInt = Integer.parseInt(readString(a_reader));
        }
        break;
    }
  }

  /**
   * Deserialization constructor
   */
  RangeOperator(Serializer a_serializer)
    throws IOException
  {
    // Unlike the Reader form, no version value is read here. The field comes first, matching
    // implementerSerialize.
    super(a_serializer);
    m_field = a_serializer.readString();
    m_type = a_serializer.readValue();

    int flags = a_serializer.readValue();
    m_hasMin = ((flags & FLAG_HAS_MIN) != 0);
    m_hasMax = ((flags & FLAG_HAS_MAX) != 0);
    m_inclusiveMin = ((flags & FLAG_INC_MIN) != 0);
    m_inclusiveMax = ((flags & FLAG_INC_MAX) != 0);

    switch (m_type) {
      case 3:
        if (m_hasMin) {
          m_minDouble = Double.parseDouble(a_serializer.readString());
        }
        if (m_hasMax) {
          m_maxDouble = Double.parseDouble(a_serializer.readString());
        }
        break;
      case 4:
        try {
          if (m_hasMin) {
            m_minDate = NavigatorGroup.createIso8601Format().parse(a_serializer.readString());
          }
          if (m_hasMax) {
            m_maxDate = NavigatorGroup.createIso8601Format().parse(a_serializer.readString());
          }
        }
        catch (ParseException ex) {
          throw new IOException("Expected an ISO-8601 date string: " + ex.getMessage());
        }
        break;
      default:
        if (m_hasMin) {
          m_minInt = Integer.parseInt(a_serializer.readString());
        }
        if (m_hasMax) {
          m_maxInt = Integer.parseInt(a_serializer.readString());
        }
        break;
    }
  }

  /**
   * Copy constructor
   */
  RangeOperator(RangeOperator a_filter) {
    // Copying requires an established type: a field-only operator with no typed bound (type 0)
    // throws here.
    super(a_filter);
    m_type = a_filter.getType();
    m_field = a_filter.getField();
    // Both bound values are copied whatever the flags say. The flags are copied afterwards.
    switch (m_type) {
      case 3:
        m_minDouble = a_filter.getMinValueAsDouble();
        m_maxDouble = a_filter.getMaxValueAsDouble();
        break;
      case 2:
        m_minInt = a_filter.getMinValueAsInteger();
        m_maxInt = a_filter.getMaxValueAsInteger();
        break;
      case 4:
        m_minDate = a_filter.getMinValueAsDate();
        m_maxDate = a_filter.getMaxValueAsDate();
        break;
      default:
        throw new UnsupportedOperationException("Unknown RangeOperator type: " + m_type);
    }
    m_hasMin = a_filter.hasMinValue();
    m_hasMax = a_filter.hasMaxValue();
    m_inclusiveMin = a_filter.minValueInclusive();
    m_inclusiveMax = a_filter.maxValueInclusive();
  }

  /**
   * Sets the lower bound for this field range check.  Integers only.
   *
   * @param a_min the new lower bound.
   * @param a_inclusive whether to match lower bound value or not.
   * @throws IllegalStateException if another type has already been established.
   */
  public void setMinValue(int a_min, boolean a_inclusive) {
    // Repeated calls with the same type just replace the bound. Only a conflicting type is
    // rejected.
    if (m_type == 3) {
      throw new IllegalStateException("This filter is already established as type double.");
    } else if (m_type == 4) {
      throw new IllegalStateException("This filter is already established as type date.");
    }
    m_type = 2;
    m_hasMin = true;
    m_minInt = a_min;
    m_inclusiveMin = a_inclusive;
  }

  /**
   * Sets the lower bound for this field range check.  Doubles only.
   *
   * @param a_min the new lower bound.
   * @param a_inclusive whether to match lower bound value or not.
   * @throws IllegalStateException if another type has already been established.
   */
  public void setMinValue(double a_min, boolean a_inclusive) {
    if (m_type == 2) {
      throw new IllegalStateException("This filter is already established as type integer.");
    } else if (m_type == 4) {
      throw new IllegalStateException("This filter is already established as type date.");
    }
    m_type = 3;
    m_hasMin = true;
    m_minDouble = a_min;
    m_inclusiveMin = a_inclusive;
  }

  /**
   * Sets the lower bound for this field range check.  Dates only.
   *
   * @param a_min the new lower bound.
   * @param a_inclusive whether to match lower bound value or not.
   * @throws IllegalStateException if another type has already been established.
   */
  public void setMinValue(Date a_min, boolean a_inclusive) {
    if (m_type == 3) {
      throw new IllegalStateException("This filter is already established as type double.");
    } else if (m_type == 2) {
      throw new IllegalStateException("This filter is already established as type integer.");
    }
    m_type = 4;
    m_hasMin = true;
    m_minDate = a_min;
    m_inclusiveMin = a_inclusive;
  }

  /**
   * Sets the upper bound for this field range check.  Integers only.
   *
   * @param a_max the new upper bound.
   * @param a_inclusive whether to match upper bound value or not.
   * @throws IllegalStateException if another type has already been established.
   */
  public void setMaxValue(int a_max, boolean a_inclusive) {
    if (m_type == 3) {
      throw new IllegalStateException("This filter is already established as type double.");
    } else if (m_type == 4) {
      throw new IllegalStateException("This filter is already established as type date.");
    }
    m_type = 2;
    m_hasMax = true;
    m_maxInt = a_max;
    m_inclusiveMax = a_inclusive;
  }

  /**
   * Sets the upper bound for this field range check.  Doubles only.
   *
   * @param a_max the new upper bound.
   * @param a_inclusive whether to match upper bound value or not.
   * @throws IllegalStateException if another type has already been established.
   */
  public void setMaxValue(double a_max, boolean a_inclusive) {
    if (m_type == 2) {
      throw new IllegalStateException("This filter is already established as type integer.");
    } else if (m_type == 4) {
      throw new IllegalStateException("This filter is already established as type date.");
    }
    m_type = 3;
    m_hasMax = true;
    m_maxDouble = a_max;
    m_inclusiveMax = a_inclusive;
  }

  /**
   * Sets the upper bound for this field range check.  Dates only.
   *
   * @param a_max the new upper bound.
   * @param a_inclusive whether to match upper bound value or not.
   * @throws IllegalStateException if another type has already been established.
   */
  public void setMaxValue(Date a_max, boolean a_inclusive) {
    if (m_type == 3) {
      throw new IllegalStateException("This filter is already established as type double.");
    } else if (m_type == 2) {
      throw new IllegalStateException("This filter is already established as type integer.");
    }
    m_type = 4;
    m_hasMax = true;
    m_maxDate = a_max;
    m_inclusiveMax = a_inclusive;
  }

  public String getField() {
    return m_field;
  }

  public int getType() {
    return m_type;
  }

  public boolean hasMinValue() {
    return m_hasMin;
  }

  public boolean hasMaxValue() {
    return m_hasMax;
  }

  public boolean minValueInclusive() {
    return m_inclusiveMin;
  }

  public boolean maxValueInclusive() {
    return m_inclusiveMax;
  }

  public int getMinValueAsInteger() {
    return m_minInt;
  }

  public int getMaxValueAsInteger() {
    return m_maxInt;
  }

  public double getMinValueAsDouble() {
    return m_minDouble;
  }

  public double getMaxValueAsDouble() {
    return m_maxDouble;
  }

  public Date getMinValueAsDate() {
    return m_minDate;
  }

  public Date getMaxValueAsDate() {
    return m_maxDate;
  }

  public SearchOperator copy() {
    return new RangeOperator(this);
  }

  /**
   * Layout is field, type, flags, then the min string if present, then the max string if present.
   * Both deserializing constructors read in exactly this order.
   */
  void implementerSerialize(Serializer a_serializer)
    throws IOException
  {
    a_serializer.writeString(m_field);
    a_serializer.writeValue(m_type);

    // Example: only a max, exclusive, gives 0x02. Only a min, inclusive, gives 0x01|0x04 = 5.
    int flags = (m_hasMin ? FLAG_HAS_MIN : 0) | (m_hasMax ? FLAG_HAS_MAX : 0) | (m_inclusiveMin ? FLAG_INC_MIN : 0) | (m_inclusiveMax ? FLAG_INC_MAX : 0);
    a_serializer.writeValue(flags);
    switch (m_type) {
      case 3:
        if (m_hasMin) {
          a_serializer.writeString(Double.toString(m_minDouble));
        }
        if (m_hasMax) {
          a_serializer.writeString(Double.toString(m_maxDouble));
        }
        break;
      case 4:
        if (m_hasMin) {
          a_serializer.writeString(NavigatorGroup.createIso8601Format().format(m_minDate));
        }
        if (m_hasMax) {
          a_serializer.writeString(NavigatorGroup.createIso8601Format().format(m_maxDate));
        }
        break;
      // Type 0 falls here too, writing integer text for any bound flagged present.
      default:
        if (m_hasMin) {
          a_serializer.writeString(Integer.toString(m_minInt));
        }
        if (m_hasMax) {
          a_serializer.writeString(Integer.toString(m_maxInt));
        }
        break;
    }
  }

  char getImplementerFilterType() {
    return 'R';
  }

  public boolean equals(Object a_obj) {
    if ( a_obj instanceof RangeOperator == false ) {
      return false;
    }

    RangeOperator filter = (RangeOperator)a_obj;

    if ( super.equals(a_obj) == false ) {
      return false;
    }

    // Field, type, presence and inclusiveness must all match. After that, bound values are
    // compared only where the bound is present, so stale values behind a cleared flag do not
    // matter.
    if ( m_field.equals(filter.m_field) && m_type == filter.m_type
         && m_hasMin == filter.m_hasMin && m_inclusiveMin == filter.m_inclusiveMin
         && m_hasMax == filter.m_hasMax && m_inclusiveMax == filter.m_inclusiveMax )
    {
      switch (m_type) {
        case 3:
          if (m_hasMin && m_minDouble != filter.m_minDouble) {
            return false;
          }
          if (m_hasMax && m_maxDouble != filter.m_maxDouble) {
            return false;
          }
          break;
        case 4:
          // Date equality is to the millisecond. Serialization keeps only whole seconds, so a
          // deserialized copy may differ from its source.
          if (m_hasMin && !m_minDate.equals(filter.m_minDate)) {
            return false;
          }
          if (m_hasMax && !m_maxDate.equals(filter.m_maxDate)) {
            return false;
          }
          break;
        default:
          if (m_hasMin && m_minInt != filter.m_minInt) {
            return false;
          }
          if (m_hasMax && m_maxInt != filter.m_maxInt) {
            return false;
          }
          break;
      }
      return true;
    } else {
      return false;
    }
  }

  public int hashCode() {
    // Mixes type and flags with fixed constants but not the bound values. Ranges that differ only
    // in their limits therefore share a hash, which still keeps equal objects hashing equal.
    int h = super.hashCode() ^ m_field.hashCode();
    switch (m_type) {
      case 3:
        h = h ^ 0x222c97;
        break;
      case 4:
        h = h ^ 0x33b831;
        break;
      default:
        h = h ^ 0x12d055;
        break;
    }
    if (m_hasMin) h = h ^ 0x444d07;
    if (m_inclusiveMin) h = h ^ 0x552ab1;
    if (m_hasMax) h = h ^ 0x668293;
    if (m_inclusiveMax) h = h ^ 0x777ebf;
    return h;
  }

  public String toString() {
    // Interval notation: an inclusive min 1 and an exclusive max 5 print as "[1,5)". A missing
    // bound prints as "(min," or "max)".
    SimpleDateFormat format = NavigatorGroup.createIso8601Format();
    StringBuffer output = new StringBuffer("RangeOperator ");
    if (m_field.length() > 0) {
      output.append(m_field).append(":");
    }

    switch (m_type) {
      case 3:
        if (m_hasMin) {
          if (m_inclusiveMin) {
            output.append("[");
          } else {
            output.append("(");
          }
          output.append(m_minDouble).append(",");
        } else {
          output.append("(min,");
        }
        if (m_hasMax) {
          output.append(m_maxDouble);
          if (m_inclusiveMax) {
            output.append("]");
          } else {
            output.append(")");
          }
        } else {
          output.append("max)");
        }
        break;
      case 4:
        if (m_hasMin) {
          if (m_inclusiveMin) {
            output.append("[");
          } else {
            output.append("(");
          }
          output.append(format.format(m_minDate)).append(",");
        } else {
          output.append("(min,");
        }
        if (m_hasMax) {
          output.append(format.format(m_maxDate));
          if (m_inclusiveMax) {
            output.append("]");
          } else {
            output.append(")");
          }
        } else {
          output.append("max)");
        }
        break;
      default:
        if (m_hasMin) {
          if (m_inclusiveMin) {
            output.append("[");
          } else {
            output.append("(");
          }
          output.append(m_minInt).append(",");
        } else {
          output.append("(min,");
        }
        if (m_hasMax) {
          output.append(m_maxInt);
          if (m_inclusiveMax) {
            output.append("]");
          } else {
            output.append(")");
          }
        } else {
          output.append("max)");
        }
        break;
    }
    output.append(" ");
    // The superclass text is appended last, after one separating space.
    output.append(super.toString());
    return output.toString();
  }

}
