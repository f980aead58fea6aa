package com.torrerel.cocos2dx;

public final class R
{
  private R()
  {
  }

  public static final class string
  {
    private string()
    {
    }

    public static final int yes = 2131558586;
    public static final int no = 2131558479;
    public static final int exit_game = 2131558468;
  }
}
