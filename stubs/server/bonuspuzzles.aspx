<?xml version="1.0" encoding="utf-8"?>
<volume xmlns:spzcaf="valvodex.com/xsd/puzzle/caf" nextUpdateDate="${now+4350m}">
	<item publishStartDate="${now-6d}" publishStopDate="${now+1230m}">
		<spzcaf:puzzle>
			<header>
				<code family="SumSudoku" variant="6" model="9x9"/>
				<serialNumber>9101</serialNumber>
				<properties>
					<numeric name="width" value="9"/>
					<numeric name="height" value="9"/>
					<numeric name="difficulty" value="2"/>
					<text name="name">Weekly Bonus 1</text>
				</properties>
			</header>
			<data>
				<source>8,5,7,-4,2,9,1,3,6,1,4,-6,7,8,3,2,5,9,2,9,3,-6,5,1,8,7,4,4,8,-2,3,6,-5,7,-9,1,3,1,-9,8,-7,4,5,-6,2,7,6,5,9,1,-2,-3,4,8,6,3,8,1,9,7,4,2,5,9,2,4,5,3,8,6,1,7,-5,7,1,2,4,6,9,8,3</source>
				<placement>
					<row>0,1,2,3,4,5,6,7,8</row>
					<row>9,10,11,12,13,14,15,16,17</row>
					<row>18,19,20,21,22,23,24,25,26</row>
					<row>27,28,29,30,31,32,33,34,35</row>
					<row>36,37,38,39,40,41,42,43,44</row>
					<row>45,46,47,48,49,50,51,52,53</row>
					<row>54,55,56,57,58,59,60,61,62</row>
					<row>63,64,65,66,67,68,69,70,71</row>
					<row>72,73,74,75,76,77,78,79,80</row>
				</placement>
				<blocks>
					<block type="row" cells="0,1,2,3,4,5,6,7,8"/>
					<block type="row" cells="9,10,11,12,13,14,15,16,17"/>
					<block type="row" cells="18,19,20,21,22,23,24,25,26"/>
					<block type="row" cells="27,28,29,30,31,32,33,34,35"/>
					<block type="row" cells="36,37,38,39,40,41,42,43,44"/>
					<block type="row" cells="45,46,47,48,49,50,51,52,53"/>
					<block type="row" cells="54,55,56,57,58,59,60,61,62"/>
					<block type="row" cells="63,64,65,66,67,68,69,70,71"/>
					<block type="row" cells="72,73,74,75,76,77,78,79,80"/>
					<block type="column" cells="0,9,18,27,36,45,54,63,72"/>
					<block type="column" cells="1,10,19,28,37,46,55,64,73"/>
					<block type="column" cells="2,11,20,29,38,47,56,65,74"/>
					<block type="column" cells="3,12,21,30,39,48,57,66,75"/>
					<block type="column" cells="4,13,22,31,40,49,58,67,76"/>
					<block type="column" cells="5,14,23,32,41,50,59,68,77"/>
					<block type="column" cells="6,15,24,33,42,51,60,69,78"/>
					<block type="column" cells="7,16,25,34,43,52,61,70,79"/>
					<block type="column" cells="8,17,26,35,44,53,62,71,80"/>
					<block type="box" cells="0,1,2,9,10,11,18,19,20"/>
					<block type="box" cells="3,4,5,12,13,14,21,22,23"/>
					<block type="box" cells="6,7,8,15,16,17,24,25,26"/>
					<block type="box" cells="27,28,29,36,37,38,45,46,47"/>
					<block type="box" cells="30,31,32,39,40,41,48,49,50"/>
					<block type="box" cells="33,34,35,42,43,44,51,52,53"/>
					<block type="box" cells="54,55,56,63,64,65,72,73,74"/>
					<block type="box" cells="57,58,59,66,67,68,75,76,77"/>
					<block type="box" cells="60,61,62,69,70,71,78,79,80"/>
					<block type="sum" sum="9" cells="11,20"/>
					<block type="sum" sum="10" cells="36,45"/>
					<block type="sum" sum="17" cells="31,40,41"/>
					<block type="sum" sum="14" cells="68,77"/>
					<block type="sum" sum="9" cells="7,8"/>
					<block type="sum" sum="11" cells="25,26"/>
					<block type="sum" sum="5" cells="9,10"/>
					<block type="sum" sum="9" cells="61,69,70"/>
					<block type="sum" sum="14" cells="47,48"/>
					<block type="sum" sum="6" cells="64,65"/>
					<block type="sum" sum="14" cells="18,27,28"/>
					<block type="sum" sum="10" cells="37,38"/>
					<block type="sum" sum="11" cells="21,29,30"/>
					<block type="sum" sum="13" cells="53,62"/>
					<block type="sum" sum="16" cells="1,2,3"/>
					<block type="sum" sum="11" cells="4,5"/>
					<block type="sum" sum="8" cells="43,44"/>
					<block type="sum" sum="9" cells="50,51,52"/>
					<block type="sum" sum="8" cells="73,74"/>
					<block type="sum" sum="20" cells="54,63,72"/>
					<block type="sum" sum="17" cells="33,34,35"/>
					<block type="sum" sum="9" cells="19"/>
					<block type="sum" sum="11" cells="13,14"/>
					<block type="sum" sum="6" cells="75,76"/>
					<block type="sum" sum="14" cells="16,17"/>
					<block type="sum" sum="14" cells="23,24,32"/>
					<block type="sum" sum="20" cells="58,59,60"/>
					<block type="sum" sum="14" cells="56,57,66"/>
					<block type="sum" sum="20" cells="78,79,80"/>
					<block type="sum" sum="3" cells="67"/>
					<block type="sum" sum="1" cells="49"/>
					<block type="sum" sum="5" cells="42"/>
					<block type="sum" sum="5" cells="22"/>
					<block type="sum" sum="8" cells="0"/>
					<block type="sum" sum="8" cells="39"/>
					<block type="sum" sum="9" cells="46,55"/>
					<block type="sum" sum="7" cells="12"/>
					<block type="sum" sum="3" cells="6,15"/>
					<block type="sum" sum="7" cells="71"/>
				</blocks>
			</data>
		</spzcaf:puzzle>
	</item>
	<item publishStartDate="${now-3d}" publishStopDate="${now+5790m}">
		<spzcaf:puzzle>
			<header>
				<code family="SumSudoku" variant="6" model="9x9"/>
				<serialNumber>9102</serialNumber>
				<properties>
					<numeric name="width" value="9"/>
					<numeric name="height" value="9"/>
					<numeric name="difficulty" value="3"/>
					<text name="name">Weekly Bonus 2</text>
				</properties>
			</header>
			<data>
				<source>6,5,9,2,1,3,-4,-8,7,7,8,4,9,6,5,2,1,3,1,2,-3,8,7,4,9,5,6,2,4,7,5,8,6,1,3,9,8,3,-1,-4,2,9,7,-6,5,-5,9,6,1,3,7,-8,-4,2,3,7,2,6,4,1,5,-9,8,4,6,5,7,9,8,3,2,1,9,1,8,3,5,2,6,7,4</source>
				<placement>
					<row>0,1,2,3,4,5,6,7,8</row>
					<row>9,10,11,12,13,14,15,16,17</row>
					<row>18,19,20,21,22,23,24,25,26</row>
					<row>27,28,29,30,31,32,33,34,35</row>
					<row>36,37,38,39,40,41,42,43,44</row>
					<row>45,46,47,48,49,50,51,52,53</row>
					<row>54,55,56,57,58,59,60,61,62</row>
					<row>63,64,65,66,67,68,69,70,71</row>
					<row>72,73,74,75,76,77,78,79,80</row>
				</placement>
				<blocks>
					<block type="row" cells="0,1,2,3,4,5,6,7,8"/>
					<block type="row" cells="9,10,11,12,13,14,15,16,17"/>
					<block type="row" cells="18,19,20,21,22,23,24,25,26"/>
					<block type="row" cells="27,28,29,30,31,32,33,34,35"/>
					<block type="row" cells="36,37,38,39,40,41,42,43,44"/>
					<block type="row" cells="45,46,47,48,49,50,51,52,53"/>
					<block type="row" cells="54,55,56,57,58,59,60,61,62"/>
					<block type="row" cells="63,64,65,66,67,68,69,70,71"/>
					<block type="row" cells="72,73,74,75,76,77,78,79,80"/>
					<block type="column" cells="0,9,18,27,36,45,54,63,72"/>
					<block type="column" cells="1,10,19,28,37,46,55,64,73"/>
					<block type="column" cells="2,11,20,29,38,47,56,65,74"/>
					<block type="column" cells="3,12,21,30,39,48,57,66,75"/>
					<block type="column" cells="4,13,22,31,40,49,58,67,76"/>
					<block type="column" cells="5,14,23,32,41,50,59,68,77"/>
					<block type="column" cells="6,15,24,33,42,51,60,69,78"/>
					<block type="column" cells="7,16,25,34,43,52,61,70,79"/>
					<block type="column" cells="8,17,26,35,44,53,62,71,80"/>
					<block type="box" cells="0,1,2,9,10,11,18,19,20"/>
					<block type="box" cells="3,4,5,12,13,14,21,22,23"/>
					<block type="box" cells="6,7,8,15,16,17,24,25,26"/>
					<block type="box" cells="27,28,29,36,37,38,45,46,47"/>
					<block type="box" cells="30,31,32,39,40,41,48,49,50"/>
					<block type="box" cells="33,34,35,42,43,44,51,52,53"/>
					<block type="box" cells="54,55,56,63,64,65,72,73,74"/>
					<block type="box" cells="57,58,59,66,67,68,75,76,77"/>
					<block type="box" cells="60,61,62,69,70,71,78,79,80"/>
					<block type="sum" sum="17" cells="12,21"/>
					<block type="sum" sum="9" cells="34,43"/>
					<block type="sum" sum="15" cells="42,51"/>
					<block type="sum" sum="7" cells="54,63"/>
					<block type="sum" sum="11" cells="23,32,33"/>
					<block type="sum" sum="15" cells="46,47"/>
					<block type="sum" sum="16" cells="15,24,25"/>
					<block type="sum" sum="15" cells="66,75,76"/>
					<block type="sum" sum="5" cells="58,59"/>
					<block type="sum" sum="14" cells="55,64,73"/>
					<block type="sum" sum="11" cells="13,14"/>
					<block type="sum" sum="15" cells="56,65,74"/>
					<block type="sum" sum="12" cells="2,3,4"/>
					<block type="sum" sum="11" cells="68,69"/>
					<block type="sum" sum="17" cells="30,31,39"/>
					<block type="sum" sum="11" cells="20,29,38"/>
					<block type="sum" sum="16" cells="41,50"/>
					<block type="sum" sum="15" cells="44,53,62"/>
					<block type="sum" sum="8" cells="9,18"/>
					<block type="sum" sum="9" cells="72"/>
					<block type="sum" sum="18" cells="52,60,61"/>
					<block type="sum" sum="6" cells="27,28"/>
					<block type="sum" sum="12" cells="6,7"/>
					<block type="sum" sum="4" cells="48,49"/>
					<block type="sum" sum="17" cells="1,10,11"/>
					<block type="sum" sum="11" cells="36,37"/>
					<block type="sum" sum="12" cells="71,79,80"/>
					<block type="sum" sum="9" cells="17,26"/>
					<block type="sum" sum="9" cells="35"/>
					<block type="sum" sum="1" cells="16"/>
					<block type="sum" sum="7" cells="8"/>
					<block type="sum" sum="9" cells="67"/>
					<block type="sum" sum="6" cells="57"/>
					<block type="sum" sum="2" cells="19"/>
					<block type="sum" sum="8" cells="77,78"/>
					<block type="sum" sum="6" cells="0"/>
					<block type="sum" sum="2" cells="40"/>
					<block type="sum" sum="5" cells="45"/>
					<block type="sum" sum="7" cells="22"/>
					<block type="sum" sum="2" cells="70"/>
					<block type="sum" sum="3" cells="5"/>
				</blocks>
			</data>
		</spzcaf:puzzle>
	</item>
	<item publishStartDate="${now-1d}" publishStopDate="${now+13d}">
		<spzcaf:puzzle>
			<header>
				<code family="SumSudoku" variant="6" model="9x9"/>
				<serialNumber>9103</serialNumber>
				<properties>
					<numeric name="width" value="9"/>
					<numeric name="height" value="9"/>
					<numeric name="difficulty" value="4"/>
					<text name="name">Weekly Bonus 3</text>
				</properties>
			</header>
			<data>
				<source>4,3,2,9,7,5,6,1,-8,5,1,6,4,3,8,7,9,2,7,9,8,2,6,1,4,3,5,2,5,3,7,8,6,9,4,1,9,8,4,3,1,2,5,6,7,6,7,1,5,9,4,8,2,3,1,6,9,-8,2,7,3,5,4,3,4,7,1,5,9,2,-8,6,8,2,5,6,4,3,1,7,9</source>
				<placement>
					<row>0,1,2,3,4,5,6,7,8</row>
					<row>9,10,11,12,13,14,15,16,17</row>
					<row>18,19,20,21,22,23,24,25,26</row>
					<row>27,28,29,30,31,32,33,34,35</row>
					<row>36,37,38,39,40,41,42,43,44</row>
					<row>45,46,47,48,49,50,51,52,53</row>
					<row>54,55,56,57,58,59,60,61,62</row>
					<row>63,64,65,66,67,68,69,70,71</row>
					<row>72,73,74,75,76,77,78,79,80</row>
				</placement>
				<blocks>
					<block type="row" cells="0,1,2,3,4,5,6,7,8"/>
					<block type="row" cells="9,10,11,12,13,14,15,16,17"/>
					<block type="row" cells="18,19,20,21,22,23,24,25,26"/>
					<block type="row" cells="27,28,29,30,31,32,33,34,35"/>
					<block type="row" cells="36,37,38,39,40,41,42,43,44"/>
					<block type="row" cells="45,46,47,48,49,50,51,52,53"/>
					<block type="row" cells="54,55,56,57,58,59,60,61,62"/>
					<block type="row" cells="63,64,65,66,67,68,69,70,71"/>
					<block type="row" cells="72,73,74,75,76,77,78,79,80"/>
					<block type="column" cells="0,9,18,27,36,45,54,63,72"/>
					<block type="column" cells="1,10,19,28,37,46,55,64,73"/>
					<block type="column" cells="2,11,20,29,38,47,56,65,74"/>
					<block type="column" cells="3,12,21,30,39,48,57,66,75"/>
					<block type="column" cells="4,13,22,31,40,49,58,67,76"/>
					<block type="column" cells="5,14,23,32,41,50,59,68,77"/>
					<block type="column" cells="6,15,24,33,42,51,60,69,78"/>
					<block type="column" cells="7,16,25,34,43,52,61,70,79"/>
					<block type="column" cells="8,17,26,35,44,53,62,71,80"/>
					<block type="box" cells="0,1,2,9,10,11,18,19,20"/>
					<block type="box" cells="3,4,5,12,13,14,21,22,23"/>
					<block type="box" cells="6,7,8,15,16,17,24,25,26"/>
					<block type="box" cells="27,28,29,36,37,38,45,46,47"/>
					<block type="box" cells="30,31,32,39,40,41,48,49,50"/>
					<block type="box" cells="33,34,35,42,43,44,51,52,53"/>
					<block type="box" cells="54,55,56,63,64,65,72,73,74"/>
					<block type="box" cells="57,58,59,66,67,68,75,76,77"/>
					<block type="box" cells="60,61,62,69,70,71,78,79,80"/>
					<block type="sum" sum="22" cells="51,60,68,69"/>
					<block type="sum" sum="8" cells="32,41"/>
					<block type="sum" sum="7" cells="54,55"/>
					<block type="sum" sum="7" cells="66,75"/>
					<block type="sum" sum="13" cells="12,21,30"/>
					<block type="sum" sum="11" cells="77,78,79"/>
					<block type="sum" sum="20" cells="33,42,43"/>
					<block type="sum" sum="26" cells="49,57,58,59"/>
					<block type="sum" sum="23" cells="9,18,27,36"/>
					<block type="sum" sum="9" cells="61,62"/>
					<block type="sum" sum="13" cells="45,46"/>
					<block type="sum" sum="5" cells="38,47"/>
					<block type="sum" sum="4" cells="50"/>
					<block type="sum" sum="14" cells="19,28"/>
					<block type="sum" sum="11" cells="64,73,74"/>
					<block type="sum" sum="7" cells="0,1"/>
					<block type="sum" sum="15" cells="71,80"/>
					<block type="sum" sum="16" cells="16,25,34"/>
					<block type="sum" sum="25" cells="2,3,11,20"/>
					<block type="sum" sum="18" cells="13,22,23,31"/>
					<block type="sum" sum="9" cells="67,76"/>
					<block type="sum" sum="26" cells="5,6,14,15"/>
					<block type="sum" sum="11" cells="7,8,17"/>
					<block type="sum" sum="16" cells="56,65"/>
					<block type="sum" sum="13" cells="26,35,44"/>
					<block type="sum" sum="8" cells="70"/>
					<block type="sum" sum="4" cells="24"/>
					<block type="sum" sum="11" cells="63,72"/>
					<block type="sum" sum="9" cells="39,40,48"/>
					<block type="sum" sum="5" cells="52,53"/>
					<block type="sum" sum="8" cells="37"/>
					<block type="sum" sum="1" cells="10"/>
					<block type="sum" sum="7" cells="4"/>
					<block type="sum" sum="3" cells="29"/>
				</blocks>
			</data>
		</spzcaf:puzzle>
	</item>
	<item publishStartDate="${now-2d}" publishStopDate="${now+26d}">
		<spzcaf:puzzle>
			<header>
				<code family="SumSudoku" variant="6" model="9x9"/>
				<serialNumber>9104</serialNumber>
				<properties>
					<numeric name="width" value="9"/>
					<numeric name="height" value="9"/>
					<numeric name="difficulty" value="5"/>
					<text name="name">Weekly Bonus 4</text>
				</properties>
			</header>
			<data>
				<source>-6,5,7,4,8,1,3,2,9,4,2,9,3,5,6,1,8,7,1,8,3,2,9,7,-4,5,6,8,6,5,9,1,3,2,7,4,7,9,1,8,-4,2,5,6,3,3,4,2,-6,7,5,8,9,1,5,3,6,7,2,4,9,1,8,-2,7,8,1,3,9,6,4,5,9,1,4,5,6,8,7,3,2</source>
				<placement>
					<row>0,1,2,3,4,5,6,7,8</row>
					<row>9,10,11,12,13,14,15,16,17</row>
					<row>18,19,20,21,22,23,24,25,26</row>
					<row>27,28,29,30,31,32,33,34,35</row>
					<row>36,37,38,39,40,41,42,43,44</row>
					<row>45,46,47,48,49,50,51,52,53</row>
					<row>54,55,56,57,58,59,60,61,62</row>
					<row>63,64,65,66,67,68,69,70,71</row>
					<row>72,73,74,75,76,77,78,79,80</row>
				</placement>
				<blocks>
					<block type="row" cells="0,1,2,3,4,5,6,7,8"/>
					<block type="row" cells="9,10,11,12,13,14,15,16,17"/>
					<block type="row" cells="18,19,20,21,22,23,24,25,26"/>
					<block type="row" cells="27,28,29,30,31,32,33,34,35"/>
					<block type="row" cells="36,37,38,39,40,41,42,43,44"/>
					<block type="row" cells="45,46,47,48,49,50,51,52,53"/>
					<block type="row" cells="54,55,56,57,58,59,60,61,62"/>
					<block type="row" cells="63,64,65,66,67,68,69,70,71"/>
					<block type="row" cells="72,73,74,75,76,77,78,79,80"/>
					<block type="column" cells="0,9,18,27,36,45,54,63,72"/>
					<block type="column" cells="1,10,19,28,37,46,55,64,73"/>
					<block type="column" cells="2,11,20,29,38,47,56,65,74"/>
					<block type="column" cells="3,12,21,30,39,48,57,66,75"/>
					<block type="column" cells="4,13,22,31,40,49,58,67,76"/>
					<block type="column" cells="5,14,23,32,41,50,59,68,77"/>
					<block type="column" cells="6,15,24,33,42,51,60,69,78"/>
					<block type="column" cells="7,16,25,34,43,52,61,70,79"/>
					<block type="column" cells="8,17,26,35,44,53,62,71,80"/>
					<block type="box" cells="0,1,2,9,10,11,18,19,20"/>
					<block type="box" cells="3,4,5,12,13,14,21,22,23"/>
					<block type="box" cells="6,7,8,15,16,17,24,25,26"/>
					<block type="box" cells="27,28,29,36,37,38,45,46,47"/>
					<block type="box" cells="30,31,32,39,40,41,48,49,50"/>
					<block type="box" cells="33,34,35,42,43,44,51,52,53"/>
					<block type="box" cells="54,55,56,63,64,65,72,73,74"/>
					<block type="box" cells="57,58,59,66,67,68,75,76,77"/>
					<block type="box" cells="60,61,62,69,70,71,78,79,80"/>
					<block type="sum" sum="17" cells="38,39,47,48"/>
					<block type="sum" sum="18" cells="7,15,16,17"/>
					<block type="sum" sum="15" cells="54,55,64"/>
					<block type="sum" sum="13" cells="61,62,70"/>
					<block type="sum" sum="13" cells="59,68"/>
					<block type="sum" sum="15" cells="66,67,75,76"/>
					<block type="sum" sum="10" cells="0,9"/>
					<block type="sum" sum="17" cells="51,60"/>
					<block type="sum" sum="19" cells="10,11,19"/>
					<block type="sum" sum="9" cells="4,5"/>
					<block type="sum" sum="3" cells="6"/>
					<block type="sum" sum="19" cells="1,2,3,12"/>
					<block type="sum" sum="23" cells="27,28,37"/>
					<block type="sum" sum="15" cells="56,57,58"/>
					<block type="sum" sum="19" cells="43,44,52,53"/>
					<block type="sum" sum="16" cells="32,33,34,35"/>
					<block type="sum" sum="10" cells="20,21,29"/>
					<block type="sum" sum="15" cells="77,78"/>
					<block type="sum" sum="16" cells="40,49,50"/>
					<block type="sum" sum="10" cells="30,31"/>
					<block type="sum" sum="11" cells="63,72"/>
					<block type="sum" sum="15" cells="24,25,26"/>
					<block type="sum" sum="5" cells="79,80"/>
					<block type="sum" sum="11" cells="13,14"/>
					<block type="sum" sum="9" cells="8"/>
					<block type="sum" sum="5" cells="71"/>
					<block type="sum" sum="7" cells="45,46"/>
					<block type="sum" sum="13" cells="65,73,74"/>
					<block type="sum" sum="6" cells="69"/>
					<block type="sum" sum="7" cells="41,42"/>
					<block type="sum" sum="16" cells="22,23"/>
					<block type="sum" sum="1" cells="18"/>
					<block type="sum" sum="7" cells="36"/>
				</blocks>
			</data>
		</spzcaf:puzzle>
	</item>
</volume>
