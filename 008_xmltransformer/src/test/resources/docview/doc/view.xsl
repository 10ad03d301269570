<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:template match="/"><h1 class="view"><xsl:value-of select="note/title"/></h1></xsl:template>
</xsl:stylesheet>
