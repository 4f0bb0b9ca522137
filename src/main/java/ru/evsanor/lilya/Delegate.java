package ru.evsanor.lilya;

//----------------------------------------------------------------------------------------------------------------------
// В Delegate содержится переменная типа MainActivity, причем через нее можно получить доступ к экземпляру MainActivity
//----------------------------------------------------------------------------------------------------------------------
public class Delegate
{
   /**
    * Static field shared app-wide; it stays null until something assigns the MainActivity
    * instance.
    */
   static MainActivity theMainActivity;
}
