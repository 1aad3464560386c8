<?xml version="1.0" encoding="UTF-8"?>
<!-- Default story stylesheet, landscape: the story HTML's body as an XHTML page.
     Elements of class "breakout" are left out (to-breakout.xsl shows them). -->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns="http://www.w3.org/1999/xhtml">
  <xsl:output method="xml" encoding="UTF-8" omit-xml-declaration="yes" indent="no"/>

  <xsl:template match="/">
    <html>
      <head>
        <meta name="viewport" content="width=device-width, initial-scale=1"/>
        <style type="text/css">
          body { margin: 0; padding: 8px 48px; font-family: serif; line-height: 1.45; color: #1a1a1a; background: #ffffff; }
          img { max-width: 100%; height: auto; }
        </style>
      </head>
      <body>
        <xsl:comment/>
        <xsl:choose>
          <xsl:when test="//*[local-name()='body']">
            <xsl:apply-templates select="//*[local-name()='body']/node()"/>
          </xsl:when>
          <xsl:otherwise>
            <xsl:apply-templates select="/*/node()[not(self::*[local-name()='head'])]"/>
          </xsl:otherwise>
        </xsl:choose>
      </body>
    </html>
  </xsl:template>

  <!-- Every element again, in the XHTML namespace (the default one here); an empty non-void element keeps a comment so
       that it is not written as <x/>, which text/html parsing would leave open. -->
  <xsl:template match="*">
    <xsl:element name="{local-name()}">
      <xsl:copy-of select="@*"/>
      <xsl:apply-templates select="node()"/>
      <xsl:if test="not(node()) and not(contains(' area base br col hr img input link meta param source wbr ', concat(' ', local-name(), ' ')))">
        <xsl:comment/>
      </xsl:if>
    </xsl:element>
  </xsl:template>

  <xsl:template match="*[contains(concat(' ', normalize-space(@class), ' '), ' breakout ')]"/>
</xsl:stylesheet>
