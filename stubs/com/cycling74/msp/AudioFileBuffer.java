// Stand-in for Max's Java API (max.jar, which no registry serves): only the type is used.
package com.cycling74.msp;

public class AudioFileBuffer
{
}
