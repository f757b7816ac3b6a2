/**
 * Holds the game's fixed Chinese display text as static arrays: story and event messages, menu
 * rows, status labels, and the names of leaders, months and cities. Each message is split into
 * short fragments, one per element, and many arrays end with empty or space-only elements.
 * Menu-style tables are arrays of three-string rows. Nothing here is computed; other code reads
 * these arrays by index.
 */
public final class GameText {

    /**
     * The story is split into fragments; empty strings separate its two paragraphs and also end
     * the array.
     */
    public static final String[] introLines = {
        "春秋时期(前770","年-前476年)，","由于诸侯割据，","中国大陆陷入了",
        "一片战火中。","当时的齐国并不","是非常强悍的国","家，国力并不足","以保护自己的国","家和人民。", "",
        "公元前685年，","齐桓公任命管仲","为宰相，希望他","能够给齐国一个","光辉的未来。","","为了国家的富强","，管仲开始施展","自己的才智，与","春秋的各个诸侯","展开了竞争……", ""};
    /**
     * Holds one empty string, so its length is one rather than zero.
     */
    public static final String[] noticeLines = {""};
    public static final String[] leaveHomeLines = {"调动军队返回","原驻地吗？"};
    public static final String[] halfIncomeLines = {"税赋金运送队伍","路上遭遇土匪袭击","损失当月一半的收入","",""};
    public static final String[] playerBonusLines = {"从燕地慕名而来","的三位北方骑兵","加入了你的军队"," "," "};
    public static final String[] rivalBonusLines = {"从秦地慕名而来","的三位西方骑兵","加入了你的阵营"," ",""};
    public static final String[] generalLostLines = {"敌国派遣的刺","客刺杀了我军","的将领。"," "," "," "};

    /**
     * Read by position, and the label 继续 appears twice, at index 11 and index 18, so those are two
     * separate slots.
     */
    public static final String[] statusLabels = {
        "总资产","月收入","无太守","你的军队","军队","驻军","搜寻路线吗?",
        "我军","敌人","获胜!","被击败！","继续","花费","得分","高分榜","名字","新的高分","暂停","继续"};
    public static final String[] noMovesLines = {"我们的军队","太过疲惫","无法继续行动"," "};
    public static final String[] notAdjacentLines = {"不是临近地区"," "," "};
    public static final String[] cannotRaidLines = {"此村镇未设太守","无法袭击"," "};
    public static final String[] ownCityLines = {"你不能攻击自己","的城堡",""};

    /**
     * Each row is label, second value and flag string; every row has an empty second value and
     * flag "1" except 继续游戏, whose flag is "0".
     */
    public static final String[][] mainMenuItems = {{"新游戏","","1"},{"继续游戏","","0"},{"设置","","1"},
        {"高分榜","","1"},{"帮助","","1"},{"关于","","1"},{"退出","","1"}};
    /**
     * The first row's second value 普通 is the same text as difficultyNames[1].
     */
    public static final String[][] difficultyOptions = {{"难度","普通","1"},{"主菜单","","1"}};
    public static final String[] difficultyNames = {"简单","普通","困难"};
    /**
     * Uses the same three-string row shape as the main menu, and every flag here is "1".
     */
    public static final String[][] recruitMenuItems = {{"征兵","","1"},{"配置军队","","1"},
        {"调动军队","","1"},{"察看地图","","1"},{"烽火","","1"},{"指令完毕","","1"},{"退出","","1"}};
    /**
     * Five unit kinds in order: infantry, archers, cavalry, general, governor.
     */
    public static final String[] unitDescriptions = {"步兵","弓箭手","骑兵","武将","太守"};
    public static final String[] yesNoOptions = {"是","否"};
    public static final String[] gameOverLines = {
        "你成功击败了","所有诸侯，让","他们达成了和","平的协定。","把和平还给了","中华大地。","","","结束"};
    public static final String[] fortifiedLines = {"没有武将","你无法进攻城池"," "," "};

    public static final String[] eventIntroLines = {"各领地的诸侯聚","集一地为领土和","财富而比试武艺","和战术.",""};
    public static final String[] waitLines = {"诸侯们刚进行完","上次比赛！ "," "," "};
    public static final String[] eventQuestionLines = {"你愿意为了领地","和声望战斗吗？",""};
    /**
     * The two answers to eventQuestionLines, territory first and prestige second.
     */
    public static final String[] eventAnswerOptions = {"领地","声望"};
    public static final String[] eventResultLabels = {"你将和","为荣誉而战"," "," "," "};
    public static final String[] eventChooseLines = {"你愿意和哪位对","手比试？"," "," "};
    public static final String[] eventEndLines = {"其他诸侯都很","羡慕你。你是","佼佼者","   ","  "};
    public static final String[] eventFailLines = {"你失利了，比赛宣","告结束你发誓终有","一天要成为冠军。"," "," "};

    public static final String[] tacticNames = {"撤退","稳住阵脚","猛烈攻击","密集射击"};
    /**
     * Rows differ in length: the first two have three elements, the next three have two, and the
     * last has five.
     */
    public static final String[][] battleMessages = {
        {"你的驻地遭受",""," 攻击"},{"你进攻","的领土 ","在"},
        {"你的部队进入阵地",""},{"他的军队出现了",""},
        {"你进攻的村庄",""},{"没有派军","驻扎，你失去了","","",""}};
    public static final String[] battleResultLines = {"敌军败退了！撤退！"," "," "};
    public static final String[] homeLostLines = {"你的士卒英勇作","战，但幸运女神","没有站在我们这","边。","","","结束"};
    public static final String[] notOwnCityLines = {"不能把自己领地","的人调派到不属","于你的村镇！"," "," "};
    public static final String[] positionLostLines = {"你的部队被解散回","家了都在忙碌中"," "," "};
    public static final String[] noGoldLines = {"没有足够资金培养","太守","   ","     "};
    public static final String[] cannotFortifyLines = {"此地无法再建城","池！可以在你领","土内没有城","池的地区设立太","守。"," "};

    /**
     * Four rows of lengths 8, 3, 6 and 5: allies agree to help, the beacon was already lit this
     * month, no ally answers, and allied troops have joined.
     */
    public static final String[][] favorMessages = {
        {"你燃起烽火，","祈祷同盟国","的协助，他","们同意派援","军协助你…"," "," "," "},
        {"本月你已经点","燃过烽火了！ "," "},
        {"你点燃了烽火","，但是没有同","盟响应你。似","乎大家对战争","已经疲倦了。"," "},
        {"同盟军的部队","已经加入你的","作战队伍。"," "," "}};
    public static final String[] aboutLines = {"华夏风云-","春秋传奇","","星河-","中国地区发行商","support","@publisher.example","www.publisher.example","010-00000000-000"};

    /**
     * Two rows: the enemy general slain with a weapon taken, then that weapon bringing extra
     * income.
     */
    public static final String[][] raidWinMessages = {
        {"我军将领斩杀了","敌军大将，从其","身上得到了宝贵","的武器。",""},
        {"缴获的武器让我","军获得了额外的","收入。"," "," "}};
    /**
     * Four rows in the same order as defaultLeaderNames; each second element is empty.
     */
    public static final String[][] raidIntroPairs = {{"晋国的唐玉公主",""},{"楚国的如花公主",""},{"吴国的芊芊公主",""},{"越国的雨\u9122公主",""}};
    public static final String[] raidChallengeLabels = {"被","绑架了，","你要去救她？"," "};

    /**
     * The first row has a single fragment; the second row has five.
     */
    public static final String[][] raidCaptureMessages = {
        {"你救出"},
        {"在城池中.","很快你体会到了","比刀剑更伟大","的爱情的力量.",""}};

    /**
     * Three rows with two, one and three elements.
     */
    public static final String[][] raidStartMessages = {
        {"你行进到的城池"," "},
        {"的村庄"},
        {"在夜色掩护下你悄","悄接近城堡的护墙…"," "}};
              
    /**
     * Controls and menu help, broken into short fragments that run in reading order.
     */
    public static final String[] controlsHelpLines = {
        "人物操控：","2键向上、","8键向下，5键攻击","五向方向键","控制方向移动。","退出则游戏自动",
        "存档。     ","征兵项:可招募部","队，上下键移动光","标，左右键选择部","队数量。","太守选项:可供你",
        "在空白领地上建造","城池。","配置军队选项:用","来配置驻地人员到","作战部队。上下键","挑选需配置的部队",
        "种类左右键选数量","，你的每块领地都","能驻扎一支军队。","调动军队:只有从","驻扎军队中配置","军队到作战部队才",
        "可以进行调动(此","时调动选项可用)","选择“调动军队”","后需要选择临近的","领土，然后按5键","开始作战。",
        "指令完毕选项:本月","指令完毕,进入下月"};

    /**
     * Ten rows in the same three-string shape as the main menu; the last row, 退出帮助, leaves help.
     */
    public static final String[][] helpTopics = {
        {"内政","","1"},{"征兵","","1"},{"调动部队","","1"},
        {"作战","","1"},{"大规模会战","","1"},{"骑战比赛","","1"},
        {"武将对决","","1"},{"太守","","1"},{"察看地图","","1"},{"退出帮助","","1"}};

    public static final String[] eventRewardLines = {"需要你出席骑战大赛"," "," "," "};
    public static final String[] favorInfoLines = {"参加骑战大赛需要5个","金币，你的资金不足！"," ","","",""};
    public static final String[] commonLabels = {"退出游戏","开始新游戏将会","消除原有记录，","继续吗？","","按5键继续"};
    /**
     * Four titles, and the last is a single space.
     */
    public static final String[] mapTitles = {"挑选要奇袭的地区","挑选作赌注的地区","战火到处蔓延"," "};
    /**
     * Twelve entries starting at 一月, so index n names month n + 1.
     */
    public static final String[] monthNames = {"一月","二月","三月","四月","五月","六月","七月","八月","九月","十月","十一月","十二月"};
    /**
     * Eleven entries in step with leaderShortNames; the short variants hold only the first four and
     * first five.
     */
    public static final String[] leaderNames = {"晋王","楚王","吴王","越王","鲁王","燕王","蔡王","陈王","宋王","魏王","齐王"};
    public static final String[] leaderShortNames = {"晋","楚","吴","越","鲁","燕","蔡","陈","宋","魏","齐"};
    public static final String[] defaultLeaderNames = {"晋王","楚王","吴王","越王"};
    public static final String[] defaultLeaderShortNames = {"晋","楚","吴","越","鲁"};
    /**
     * Twenty city names; one of them uses a Unicode escape instead of a literal character.
     */
    public static final String[] cityNames = {"作都","巴郡","南郡","衡山","会籍","汉中","咸阳","南阳","\u9896川","泗水","北地","上党","巨鹿","燕门","太原","恒山","临淄","云中","上谷","渔阳"};

}
