/*
 * Holds one navigator's description: name, display name, field name, int type code, unit,
 * resolution and three label formats. All are set once in the constructor into final fields and
 * only read by the getters afterwards. equals and hashCode cover every field and dereference name
 * and field name directly, so those two must be non-null, while the other six strings may be null.
 * toString joins all nine values in constructor order.
 */
package no.zenlara.foundation.search.provider;

import no.zenlara.foundation.search.INavigatorInfo;

class NavigatorInfo
  implements INavigatorInfo
{
  private final String m_name;
  private final String m_displayName;
  private final String m_fieldName;
  private final int    m_type;
  private final String m_unit;
  private final String m_resolution;
  private final String m_labelFormatFirst;
  private final String m_labelFormatMiddle;
  private final String m_labelFormatLast;

  /**
   * Stores the arguments as given without checks; a null name or fieldName shows up only later,
   * when hashCode or equals dereferences it.
   */
  public NavigatorInfo(
    String name,
    String displayName,
    String fieldName,
    int type,
    String unit,
    String resolution,
    String labelFormatFirst,
    String labelFormatMiddle,
    String labelFormatLast)
  {
    m_name = name;
    m_displayName = displayName;
    m_fieldName = fieldName;
    m_type = type;
    m_unit = unit;
    m_resolution = resolution;
    m_labelFormatFirst = labelFormatFirst;
    m_labelFormatMiddle = labelFormatMiddle;
    m_labelFormatLast = labelFormatLast;
  }

  public String getName()
  {
    return m_name;
  }

  public String getDisplayName()
  {
    return m_displayName;
  }

  public String getFieldName()
  {
    return m_fieldName;
  }

  public int getType()
  {
    return m_type;
  }

  public String getUnit()
  {
    return m_unit;
  }

  public String getResolution()
  {
    return m_resolution;
  }

  public String getLabelFormatFirst()
  {
    return m_labelFormatFirst;
  }

  public String getLabelFormatMiddle()
  {
    return m_labelFormatMiddle;
  }

  public String getLabelFormatLast()
  {
    return m_labelFormatLast;
  }

  /**
   * Starts from name, field name and type code combined by XOR, then folds in each optional string
   * only when it is non-null, so a null adds nothing. Example: type 2 with every optional string
   * null hashes to name.hashCode() ^ fieldName.hashCode() ^ 2.
   */
  public int hashCode()
  {
    int hash = m_name.hashCode() ^ 
               m_fieldName.hashCode() ^ 
               m_type;
    
    if (m_displayName != null)
    {
      hash ^= m_displayName.hashCode();
    }

    if (m_unit != null)
    {
      hash ^= m_unit.hashCode();
    }

    if (m_resolution != null)
    {
      hash ^= m_resolution.hashCode();
    }

    if (m_labelFormatFirst != null)
    {
      hash ^= m_labelFormatFirst.hashCode();
    }

    if (m_labelFormatMiddle != null)
    {
      hash ^= m_labelFormatMiddle.hashCode();
    }

    if (m_labelFormatLast != null)
    {
      hash ^= m_labelFormatLast.hashCode();
    }

    return hash;
  }

  public boolean equals(Object obj)
  {
    // Also returns false for null, since instanceof is false for null.
    if (!(obj instanceof NavigatorInfo))
    {
      return false;
    }

    NavigatorInfo ni = (NavigatorInfo)obj;

    // ni.m_name may be null here; String.equals then simply returns false.
    if (!m_name.equals(ni.m_name) ||
        !m_fieldName.equals(ni.m_fieldName) ||
        m_type != ni.m_type)
    {
      return false;
    }
    
    // Each optional field passes only when both sides are null or both are equal; a non-null
    // unequal value here, or null against a non-null, fails.
    if (((m_displayName != null) && !m_displayName.equals(ni.m_displayName)) ||
        (m_displayName == null && ni.m_displayName != null))
    {
      return false;
    }

    if (((m_unit != null) && !m_unit.equals(ni.m_unit)) ||
        (m_unit == null && ni.m_unit != null))
    {
      return false;
    }

    if (((m_resolution != null) && !m_resolution.equals(ni.m_resolution)) ||
         (m_resolution == null && ni.m_resolution != null))
    {
      return false;
    }

    if (((m_labelFormatFirst != null) && !m_labelFormatFirst.equals(ni.m_labelFormatFirst)) ||
        (m_labelFormatFirst == null && ni.m_labelFormatFirst != null))
    {
      return false;
    }

    if (((m_labelFormatMiddle != null) && !m_labelFormatMiddle.equals(ni.m_labelFormatMiddle)) ||
         (m_labelFormatMiddle == null && ni.m_labelFormatMiddle != null))
    {
      return false;
    }

    // Same rule for the last field, written as a positive test so its result can be returned
    // directly.
    return ((m_labelFormatLast != null) && m_labelFormatLast.equals(ni.m_labelFormatLast)) ||
        (m_labelFormatLast == null && ni.m_labelFormatLast == null);
  }

  public String toString()
  {
    // StringBuffer.append writes null as "null", so all optional strings null gives, for example,
    // <n,null,f,1,null,null,null,null,null>.
    return new StringBuffer().append("<")
           .append(m_name).append(",")
           .append(m_displayName).append(",")
           .append(m_fieldName).append(",")
           .append(m_type).append(",")
           .append(m_unit).append(",")
           .append(m_resolution).append(",")
           .append(m_labelFormatFirst).append(",")
           .append(m_labelFormatMiddle).append(",")
           .append(m_labelFormatLast).append(">")
           .toString();
  }
}
