package com.torrerel.RecPlay;

public final class R
{
  private R()
  {
  }

  public static final class raw
  {
    private raw()
    {
    }

    public static final int plugin_config = 2131492865;

    public static final int recorder_config = 2131492867;

    public static final int librecplay = 2131492864;
  }
}
