package com.sellerio.lib.androidex;

// marker interface
public interface MinifyResistant
{
}
