<?xml version="1.0"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/"><h1>partial</h1><xsl:message terminate="yes">stop</xsl:message></xsl:template>
</xsl:stylesheet>
